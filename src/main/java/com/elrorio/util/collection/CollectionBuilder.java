/*
 * Accumulates values in insertion order, keeping duplicates and nulls, and hands out snapshots of
 * them.
 */
package com.elrorio.util.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects values into a collection.
 *
 * @param <T> type of the values
 */
public class CollectionBuilder<T> {

    private final List<T> values = new ArrayList<T>();

    /**
     * @return a new, empty builder
     */
    public static <T> CollectionBuilder<T> create() {
        return new CollectionBuilder<T>();
    }

    /**
     * @param value value to add
     */
    public void add(T value) {
        values.add(value);
    }

    /**
     * @return the values added so far
     */
    public Collection<T> build() {
        // Returns a copy, so values added after build() do not appear in collections already
        // returned.
        return new ArrayList<T>(values);
    }

}
