/*
 * Holds no members and cannot be instantiated, because its constructor is private.
 */
package com.elrorio.util;

/**
 * Null check holder; {@code k.TransportAddress} keeps an array of them as its flags, which stay unset.
 */
public final class NullCheck {

    private NullCheck() {
    }

}
