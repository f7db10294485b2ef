package com.elrorio.util.j;

import com.elrorio.util.PublicApi;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Represents a generic transport address.
 */
@PublicApi
public class TransportAddress {

    private InetAddress inetAddress;
    private String host;
    private int port;

    private static final String format;

    // XOR-decodes the stored format string
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        format = new String(chars).intern();
    }

    /**
     * @param url url
     * @return a transport address for {@code url}.
     */
    public static TransportAddress forUrl(URL url) {
        return new TransportAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    }

    private TransportAddress(InetAddress inetAddress,
                             String host,
                             int port) {
        this.inetAddress = inetAddress;
        this.host = host;
        this.port = port;
    }

    /**
     * Constructor.
     *
     * @param host ip address or host name
     * @param port transport port
     */
    public TransportAddress(String host, int port) {
        this(null, host, port);
    }

    /**
     * Constructor.
     *
     * @param inetAddress inet address instance
     * @param port transport port
     */
    public TransportAddress(InetAddress inetAddress, int port) {
        this(inetAddress, inetAddress != null ? inetAddress.getHostAddress() : null, port);
    }

    /**
     * Constructor.
     *
     * @param socketAddress {@link InetSocketAddress} instance
     */
    public TransportAddress(InetSocketAddress socketAddress) {
        this(socketAddress.getAddress(), socketAddress.getHostName(), socketAddress.getPort());
    }

    /**
     * Constructor.
     *
     * @param transportAddress {@link TransportAddress} instance
     */
    public TransportAddress(TransportAddress transportAddress) {
        this(transportAddress.inetAddress, transportAddress.host, transportAddress.port);
    }

    /**
     * Constructor.
     */
    public TransportAddress() {
    }

    /**
     * @return ip address or host name
     */
    public String getHost() {
        return host;
    }

    /**
     * @param host ip address or host name
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * @return transport port
     */
    public int getPort() {
        return port;
    }

    /**
     * @param port transport port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns the inet address of this transport address, resolving the host component if none is set.
     *
     * @return the inet address
     * @throws UnknownHostException if ip address cannot be retrieved from host component
     */
    public InetAddress asInetAddress() throws UnknownHostException {
        return inetAddress != null ? inetAddress : InetAddress.getByName(host);
    }

    /**
     * @return this transport address as inet socket address.
     */
    public InetSocketAddress asSocketAddress() {
        return inetAddress != null ? new InetSocketAddress(inetAddress, port) : new InetSocketAddress(host, port);
    }

    /**
     * @param obj object to compare to
     * @return true if equals, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        TransportAddress other = (TransportAddress)obj;

        if (port != other.port) {
            return false;
        }

        if (inetAddress != null && other.inetAddress != null) {
            return inetAddress.equals(other.inetAddress);
        }

        return host != null ? host.equals(other.host) : other.host == null;
    }

    /**
     * @return hash code; only the port, as equal instances may differ in host string
     */
    @Override
    public int hashCode() {
        return port;
    }

    /**
     * @return address as string
     */
    @Override
    public String toString() {
        return String.format(format, host, port);
    }

}
