package com.elrorio.util;

import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransportAddressTest {

    @Test
    void jAddressResolvesAndTakesUrls() throws Exception {
        com.elrorio.util.j.TransportAddress address = new com.elrorio.util.j.TransportAddress("localhost", 2222);
        assertTrue(address.asInetAddress().isLoopbackAddress());
        InetSocketAddress socketAddress = address.asSocketAddress();
        assertTrue(socketAddress.getAddress().isLoopbackAddress());
        assertEquals(2222, socketAddress.getPort());

        com.elrorio.util.j.TransportAddress fromUrl = com.elrorio.util.j.TransportAddress.forUrl(new URL("ftp://example.org:2121/dir"));
        assertEquals("example.org", fromUrl.getHost());
        assertEquals(2121, fromUrl.getPort());
        assertEquals(new com.elrorio.util.j.TransportAddress("example.org", 2121), fromUrl);
    }

    @Test
    void kAddressResolvesAndTakesUrls() throws Exception {
        com.elrorio.util.k.TransportAddress address = new com.elrorio.util.k.TransportAddress("localhost", 2222);
        assertTrue(address.inetAddress().isLoopbackAddress());
        assertEquals(2222, address.asSocketAddress().getPort());
        com.elrorio.util.k.TransportAddress ipAddress = address.ipAddress();
        assertTrue(ipAddress.inetAddress().isLoopbackAddress());
        assertEquals(ipAddress.inetAddress().getHostAddress(), ipAddress.getHost());

        com.elrorio.util.k.TransportAddress fromUrl = com.elrorio.util.k.TransportAddress.forUrl(new URL("http://example.org:8080/"));
        assertEquals("example.org", fromUrl.getHost());
        assertEquals(8080, fromUrl.getPort());
        assertEquals(new com.elrorio.util.k.TransportAddress("example.org", 8080), fromUrl);
        assertNotEquals(new com.elrorio.util.k.TransportAddress("example.org", 8081), fromUrl);
    }

    @Test
    void equalAddressesHashAlikeAndUrlsWithoutPortTakeTheDefault() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        com.elrorio.util.j.TransportAddress jFromSocket = new com.elrorio.util.j.TransportAddress(new InetSocketAddress(loopback, 22));
        com.elrorio.util.j.TransportAddress jFromAddress = new com.elrorio.util.j.TransportAddress(loopback, 22);
        assertEquals(jFromAddress, jFromSocket);
        assertEquals(jFromAddress.hashCode(), jFromSocket.hashCode());
        com.elrorio.util.k.TransportAddress kFromSocket = new com.elrorio.util.k.TransportAddress(new InetSocketAddress(loopback, 22));
        com.elrorio.util.k.TransportAddress kFromAddress = new com.elrorio.util.k.TransportAddress(loopback, 22);
        assertEquals(kFromAddress, kFromSocket);
        assertEquals(kFromAddress.hashCode(), kFromSocket.hashCode());

        assertEquals(80, com.elrorio.util.j.TransportAddress.forUrl(new URL("http://localhost/")).asSocketAddress().getPort());
        assertEquals(21, com.elrorio.util.k.TransportAddress.forUrl(new URL("ftp://localhost/")).asSocketAddress().getPort());
    }

}
