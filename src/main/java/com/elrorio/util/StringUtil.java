/*
 * Formats arrays as text by delegating to Arrays.toString, which prints null for a null array.
 */
package com.elrorio.util;

import java.util.Arrays;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @param values values to show
     * @return the values as text, for example {@code [a, b]}
     */
    public static String arrayToString(Object[] values) {
        return Arrays.toString(values);
    }

}
