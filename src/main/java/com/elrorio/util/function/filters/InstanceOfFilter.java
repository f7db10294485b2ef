/*
 * Keeps values whose runtime class is the given type or a subtype of it.
 */
package com.elrorio.util.function.filters;

import com.elrorio.util.Checks;
import com.elrorio.util.function.Filter;

/**
 * Filter that keeps the values that are instances of a type.
 *
 * @param <T> type of the values
 */
public class InstanceOfFilter<T> implements Filter<T> {

    private final Class<?> type;

    /**
     * @param type type of the values to keep
     */
    public InstanceOfFilter(Class<?> type) {
        // Rejecting null here means accept never has to check type.
        Checks.checkNotNull(type);
        this.type = type;
    }

    @Override
    public boolean accept(T value) {
        // isInstance is false for null, so null values are dropped.
        return type.isInstance(value);
    }

}
