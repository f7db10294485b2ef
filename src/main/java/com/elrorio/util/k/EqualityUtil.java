/*
 * Null-safe equality: two nulls are equal, and a null first argument never calls equals.
 */
package com.elrorio.util.k;

/**
 * Equality helpers.
 */
final class EqualityUtil {

    private EqualityUtil() {
    }

    /**
     * @return true if both are null or {@code first} equals {@code second}
     */
    static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

}
