/*
 * Filter whose accept returns true for every value, null included.
 */
package com.elrorio.util.function;

/**
 * Filter that keeps every value.
 *
 * @param <T> type of the values
 */
public class AcceptAllFilter<T> implements Filter<T> {

    @Override
    public boolean accept(T value) {
        return true;
    }

}
