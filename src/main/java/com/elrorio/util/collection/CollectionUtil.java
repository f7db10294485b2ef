/*
 * Static conversions between iterators, builders, collections and typed arrays.
 */
package com.elrorio.util.collection;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Collection helpers.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * @param values values to copy
     * @return a list of the remaining values of {@code values}
     */
    public static <T> List<T> toList(Iterator<T> values) {
        // Drains the iterator, so afterwards values.hasNext() is false; elements consumed before
        // the call are not included.
        List<T> list = new ArrayList<T>();
        while (values.hasNext()) {
            list.add(values.next());
        }
        return list;
    }

    /**
     * @param values values to add
     * @param builder builder that takes the remaining values of {@code values}
     */
    public static <T> void addAll(Iterator<? extends T> values, CollectionBuilder<T> builder) {
        // Also drains the iterator, adding each value in iteration order.
        while (values.hasNext()) {
            builder.add(values.next());
        }
    }

    /**
     * @param values values to copy
     * @param type element type of the array
     * @return a new array holding {@code values}
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<T> values, Class<T> type) {
        // Array.newInstance makes an array of the exact runtime type and size, so toArray fills it
        // instead of allocating another, and the unchecked cast matches the array's real type.
        return values.toArray((T[]) Array.newInstance(type, values.size()));
    }

}
