/*
 * Maps an address to its numeric text form through getHostAddress, without a reverse name lookup.
 */
package com.elrorio.util.j;

import java.net.InetAddress;
import java.util.function.Function;

/**
 * Formats an inet address as its textual ip address.
 */
class AddressFormatter implements Function<InetAddress, String> {

    @Override
    public String apply(InetAddress address) {
        return address.getHostAddress();
    }

}
