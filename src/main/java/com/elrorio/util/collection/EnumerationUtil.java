/*
 * Adapts an Enumeration to an Iterator.
 */
package com.elrorio.util.collection;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Enumeration helpers.
 */
public final class EnumerationUtil {

    private EnumerationUtil() {
    }

    /**
     * @param values values to iterate
     * @return an iterator over the remaining values of {@code values}
     */
    public static <T> Iterator<T> toIterator(Enumeration<T> values) {
        // The iterator reads the enumeration lazily as it is advanced, and it does not support
        // remove.
        return values.asIterator();
    }

}
