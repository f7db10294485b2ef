package com.elrorio.util.function;

/**
 * Decides which values are kept.
 *
 * @param <T> type of the values
 */
public interface Filter<T> {

    /**
     * @param value value to test
     * @return true if the value is kept
     */
    boolean accept(T value);

}
