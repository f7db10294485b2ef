/*
 * Maps the elements of an enumeration or an iterator through a function and returns an iterator
 * over the results.
 */
package com.elrorio.util.collection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

/**
 * Transformation helpers.
 */
public final class TransformUtil {

    private TransformUtil() {
    }

    /**
     * @param values values to transform
     * @param transformer turns each value into its result
     * @return an iterator over the results for the remaining values of {@code values}
     */
    public static <A, B> Iterator<B> transformEnumeration(Enumeration<A> values, Function<? super A, B> transformer) {
        // The enumeration is adapted to an iterator and then handled by transformIterator.
        return transformIterator(EnumerationUtil.toIterator(values), transformer);
    }

    /**
     * @param values values to transform
     * @param transformer turns each value into its result
     * @return an iterator over the results for the remaining values of {@code values}
     */
    public static <A, B> Iterator<B> transformIterator(Iterator<A> values, Function<? super A, B> transformer) {
        // Works eagerly: every element is transformed before the method returns, so an exception
        // from transformer stops the whole call and no partial results are returned. The results
        // keep the input order.
        List<B> results = new ArrayList<B>();
        while (values.hasNext()) {
            results.add(transformer.apply(values.next()));
        }
        return results.iterator();
    }

}
