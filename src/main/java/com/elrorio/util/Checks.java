/*
 * Static argument checks that throw NullPointerException or IllegalArgumentException rather than
 * returning a result; notNull and notLessThan simply forward to checkNotNull and checkMinimum.
 */
package com.elrorio.util;

/**
 * Argument checks.
 */
public final class Checks {

    public static int state;

    private Checks() {
    }

    /**
     * @param value value to check
     * @throws NullPointerException if {@code value} is null
     */
    public static void checkNotNull(Object value) {
        // Throws with no message, so the stack trace is the only clue to which argument was null.
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Same as {@link #checkNotNull(Object)}.
     *
     * @param value value to check
     */
    public static void notNull(Object value) {
        checkNotNull(value);
    }

    /**
     * @param values array to check
     * @throws NullPointerException if {@code values} or one of its elements is null
     */
    public static void checkArray(Object[] values) {
        // The array itself is checked before its elements, and an empty array passes.
        checkNotNull(values);
        for (Object value : values) {
            checkNotNull(value);
        }
    }

    /**
     * @param value value to check
     * @param minimum smallest value allowed
     * @param message message of the exception
     * @throws IllegalArgumentException if {@code value} is less than {@code minimum}
     */
    public static void checkMinimum(long value, long minimum, String message) {
        // The bound is inclusive: value 1 with minimum 1 passes, while value 0 with minimum 1
        // throws with the given message.
        if (value < minimum) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Same as {@link #checkMinimum(long, long, String)}.
     *
     * @param value value to check
     * @param minimum smallest value allowed
     * @param message message of the exception
     */
    public static void notLessThan(long value, long minimum, String message) {
        checkMinimum(value, minimum, message);
    }

}
