/*
 * Holds a host and a port, optionally with an InetAddress that is already resolved, and converts
 * between host-name, IP and socket-address forms. Every constructor except the no-argument one
 * funnels into the private three-argument constructor. inetAddress() returns the stored address
 * when there is one and the static flags are null; otherwise it looks up the host with
 * InetAddress.getByName, and hostName, domainAddress and ipAddress all build on it. The static
 * flags are null after class load and are readable from other classes through getFlags; they
 * switch equals and inetAddress between two paths.
 */
package com.elrorio.util.k;

import com.elrorio.util.NullCheck;
import com.elrorio.util.Marker;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;

@Marker
public class TransportAddress implements Serializable {

    private static final String toStringFormat;
    /**
     * Shared by every instance and also read by NetworkInterfaceInfo, so setting it changes
     * behaviour in both classes at once.
     */
    private static NullCheck[] flags;

    static {
        setFlags(null);
        // decodes the format string
        char[] c = "".toCharArray();
        for (int sStaticInd2 = 0; c.length > sStaticInd2; ++sStaticInd2) {
            int tmp;
            switch (sStaticInd2 % 7) {
                case 0:
                    tmp = 68;
                    break;
                case 1:
                    tmp = 94;
                    break;
                case 2:
                    tmp = 109;
                    break;
                case 3:
                    tmp = 54;
                    break;
                case 4:
                    tmp = 73;
                    break;
                case 5:
                    tmp = 20;
                    break;
                default:
                    tmp = 38;
                    break;
            }
            c[sStaticInd2] = (char) (c[sStaticInd2] ^ (7 ^ tmp));
        }
        // toString passes host and then port to this format.
        toStringFormat = new String(c).intern();
    }

    private InetAddress inetAddress;
    private String host;
    private int port;

    public TransportAddress(String host, int port) {
        this(null, host, port);
    }

    public TransportAddress(InetAddress inetAddress, int port) {
        // A null InetAddress is accepted and gives a null host.
        this(inetAddress, inetAddress != null ? inetAddress.getHostAddress() : null, port);
    }

    public TransportAddress(InetSocketAddress socketAddress) {
        // InetSocketAddress.getHostName may trigger a reverse lookup when the socket address was
        // built from an IP.
        this(socketAddress.getAddress(), socketAddress.getHostName(), socketAddress.getPort());
    }

    private TransportAddress(InetAddress inetAddress, String host, int port) {
        this.inetAddress = inetAddress;
        this.host = host;
        this.port = port;
    }

    public TransportAddress(TransportAddress transportAddress) {
        // Copies the three fields, and the new instance shares the same InetAddress reference.
        this(transportAddress.inetAddress, transportAddress.host, transportAddress.port);
    }

    public TransportAddress() {
    }

    public static TransportAddress forUrl(URL url) {
        // A URL without an explicit port takes the protocol's default, so an http URL with no port
        // gives 80; a protocol with no default leaves -1.
        return new TransportAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    }

    public String getHost() {
        return host;
    }

    /**
     * Leaves any stored InetAddress in place, so with flags null, inetAddress() and
     * asSocketAddress keep using that address instead of the new host.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String hostName() {
        // Any failure, including a failed lookup, falls back to the raw host string, which may be
        // null.
        try {
            return inetAddress().getHostName();
        } catch (Exception e) {
            return host;
        }
    }

    public InetAddress inetAddress() throws UnknownHostException {
        boolean flagsSet = flags != null;
        if (!flagsSet && inetAddress != null) return inetAddress;
        return InetAddress.getByName(host);
    }

    public TransportAddress domainAddress() throws UnknownHostException {
        // The new instance keeps only the resolved name and no InetAddress, so it resolves again
        // whenever it is asked.
        return new TransportAddress(inetAddress().getHostName(), port);
    }

    public TransportAddress ipAddress() throws UnknownHostException {
        // Keeps the resolved address, and through the InetAddress constructor stores its textual
        // IP as the host.
        return new TransportAddress(inetAddress(), port);
    }

    public InetSocketAddress asSocketAddress() {
        // Uses the stored address when one is present. Otherwise it builds an InetSocketAddress
        // from the host string, which tries to resolve the host on construction; the flags are not
        // consulted here.
        return inetAddress != null ? new InetSocketAddress(inetAddress, port) : new InetSocketAddress(host, port);
    }

    @Override
    public boolean equals(Object o) {
        boolean flagsSet = flags != null;
        if (!flagsSet) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
        }
        // when flags are set this cast throws ClassCastException
        TransportAddress that = (TransportAddress) (flagsSet ? (Object) getClass() : o);
        // A differing port decides the result first, so ("a", 80) and ("a", 81) are unequal
        // whatever their addresses.
        if (port != that.port) return false;
        // Compares InetAddress values only when both sides have one; otherwise it compares the
        // host strings through EqualityUtil.
        return (inetAddress != null && that.inetAddress != null) ? inetAddress.equals(that.inetAddress) : EqualityUtil.areEqual(host, that.host);
    }

    @Override
    public int hashCode() {
        // only the port: equal instances may differ in host string
        return port;
    }

    @Override
    public String toString() {
        return String.format(toStringFormat, host, port);
    }

    public static void setFlags(NullCheck[] nullChecks) {
        TransportAddress.flags = nullChecks;
    }

    public static NullCheck[] getFlags() {
        return flags;
    }
}
