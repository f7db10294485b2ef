/*
 * Selects elements of an Enumeration with a Filter.
 */
package com.elrorio.util.collection;

import com.elrorio.util.function.Filter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Filter helpers.
 */
public final class FilterUtil {

    private FilterUtil() {
    }

    /**
     * @param values values to filter
     * @param filter decides which values are kept
     * @return an iterator over the remaining values of {@code values} that {@code filter} accepts
     */
    public static <T> Iterator<T> filter(Enumeration<T> values, Filter<T> filter) {
        // Works eagerly: the whole enumeration is consumed and the filter is called once per
        // element, in order, before any result is returned, so the returned iterator reflects a
        // snapshot.
        List<T> accepted = new ArrayList<T>();
        while (values.hasMoreElements()) {
            T value = values.nextElement();
            if (filter.accept(value)) {
                accepted.add(value);
            }
        }
        return accepted.iterator();
    }

}
