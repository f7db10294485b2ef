package com.elrorio.util.j;

import com.elrorio.util.Checks;
import com.elrorio.util.PublicApi;
import com.elrorio.util.StringUtil;
import com.elrorio.util.collection.CollectionBuilder;
import com.elrorio.util.collection.CollectionUtil;
import com.elrorio.util.collection.EnumerationUtil;
import com.elrorio.util.collection.FilterUtil;
import com.elrorio.util.collection.TransformUtil;
import com.elrorio.util.function.AcceptAllFilter;
import com.elrorio.util.function.Filter;
import com.elrorio.util.function.filters.InstanceOfFilter;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class representing network interface information.
 */
@PublicApi
public class NetworkInterfaceInfo {

    private String name;
    private String displayName;
    private String[] addresses;

    private static final String[] labels;

    // XOR-decodes the stored strings
    static {
        String[] sources = {"", "", ""};
        labels = new String[sources.length];
        for (int index = 0; index < sources.length; index++) {
            char[] chars = sources[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 64;
                        break;
                    case 1:
                        key = 2;
                        break;
                    case 2:
                        key = 52;
                        break;
                    case 3:
                        key = 37;
                        break;
                    default:
                        key = 112;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            labels[index] = new String(chars).intern();
        }
    }

    /**
     * Retrieves display info for all available network interfaces.
     *
     * @return array of {@link NetworkInterfaceInfo} objects containing information about all available network interfaces
     * @throws SocketException if an I/O error occurs.
     */
    public static NetworkInterfaceInfo[] getSystemInterfaces() throws SocketException {
        List<NetworkInterfaceInfo> interfaceInfo = new LinkedList<NetworkInterfaceInfo>();
        Enumeration<NetworkInterface> availableInterfaces = NetworkInterface.getNetworkInterfaces();
        while (availableInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = availableInterfaces.nextElement();
            if (networkInterface.getInetAddresses().hasMoreElements()) {
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                List<String> addressList = CollectionUtil.toList(TransformUtil.transformEnumeration(addresses, new AddressFormatter()));
                NetworkInterfaceInfo networkInterfaceInfo = new NetworkInterfaceInfo(networkInterface.getName(),
                                                                                     networkInterface.getDisplayName() != null
                                                                                             ? networkInterface.getDisplayName()
                                                                                             : networkInterface.getName(),
                                                                                     addressList);
                interfaceInfo.add(networkInterfaceInfo);
            }
        }
        return interfaceInfo.toArray(new NetworkInterfaceInfo[interfaceInfo.size()]);
    }

    /**
     * Retrieves all inet addresses (ipv4 and ipv6) from all available network interfaces. An inet address can be an ipv4
     * or an ipv6 address.
     *
     * @return all inet addresses from all available network interfaces
     * @throws SocketException if an I/O error occurs
     */
    public static String[] getSystemInetAddresses() throws SocketException {
        return getSystemInetAddresses(new AcceptAllFilter());
    }

    /**
     * Retrieves all ipv4 inet addresses from all available network interfaces.
     *
     * @return all ipv4 addresses from all available network interfaces
     * @throws SocketException if an I/O error occurs
     */
    public static String[] getSystemInet4Addresses() throws SocketException {
        return getSystemInetAddresses(new InstanceOfFilter(Inet4Address.class));
    }

    /**
     * Retrieves all ipv6 inet addresses from all available network interfaces.
     *
     * @return all ipv6 addresses from all available network interfaces
     * @throws SocketException if an I/O error occurs
     */
    public static String[] getSystemInet6Addresses() throws SocketException {
        return getSystemInetAddresses(new InstanceOfFilter(Inet6Address.class));
    }

    /**
     * Retrieves all inet addresses (ipv4 and ipv6) from all available network interfaces that are satisfied by filter.
     *
     * @param filter filter to retrieve addresses from interfaces
     * @throws SocketException if an I/O error occurs
     */
    public static String[] getSystemInetAddresses(Filter<InetAddress> filter) throws SocketException {
        CollectionBuilder<String> addresses = CollectionBuilder.create();
        Iterator<NetworkInterface> networkInterfaces = EnumerationUtil.toIterator(NetworkInterface.getNetworkInterfaces());
        while (networkInterfaces.hasNext()) {
            NetworkInterface networkInterface = networkInterfaces.next();
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            Iterator<InetAddress> filteredAddresses = FilterUtil.filter(inetAddresses, filter);
            Iterator<String> transformedAddresses = TransformUtil.transformIterator(filteredAddresses, new AddressFormatter());
            CollectionUtil.addAll(transformedAddresses, addresses);
        }
        return CollectionUtil.toArray(addresses.build(), String.class);
    }

    /**
     * Constructor.
     *
     * @param name interface name
     * @param displayName interface display name
     * @param addresses interface addresses
     */
    public NetworkInterfaceInfo(String name,
                                String displayName,
                                String[] addresses) {
        setName(name);
        setDisplayName(displayName != null ? displayName : name);
        setAddresses(addresses);
    }

    /**
     * Constructor.
     *
     * @param name interface name
     * @param displayName interface display name
     * @param addresses interface addresses
     */
    public NetworkInterfaceInfo(String name,
                                String displayName,
                                Collection<String> addresses) {
        this(name, displayName, addresses.toArray(new String[addresses.size()]));
    }

    /**
     * Default constructor.
     */
    public NetworkInterfaceInfo() {

    }

    /**
     * Retrieves the interface name.
     *
     * @return interface name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the interface name.
     *
     * @param name interface name
     */
    public void setName(String name) {
        Checks.checkNotNull(name);
        this.name = name;
    }

    /**
     * Retrieves the interface display name.
     *
     * @return interface display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the interface display name.
     *
     * @param displayName interface display name
     */
    public void setDisplayName(String displayName) {
        Checks.checkNotNull(displayName);
        this.displayName = displayName;
    }

    /**
     * Retrieves interface addresses
     *
     * @return interface addresses
     */
    public String[] getAddresses() {
        return addresses;
    }

    /**
     * Sets the interface addresses.
     *
     * @param addresses interface addresses
     */
    public void setAddresses(String[] addresses) {
        Checks.checkArray(addresses);
        this.addresses = addresses;
    }

    /**
     *
     * @return object info
     */
    @Override
    public String toString() {
        return labels[2] + name + '\'' + labels[0] + displayName + '\'' + labels[1] + StringUtil.arrayToString(addresses) + "";
    }

}
