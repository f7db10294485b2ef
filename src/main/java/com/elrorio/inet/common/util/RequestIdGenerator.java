/*
 * Counts up from zero, so the first id handed out is 1.
 */
package com.elrorio.inet.common.util;

/**
 * Hands out the ids of the requests of one session: 1, 2, 3, ...
 */
public class RequestIdGenerator {

    private long last;

    public long next() {
        return ++last;
    }

}
