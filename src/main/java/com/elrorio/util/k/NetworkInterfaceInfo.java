/*
 * Turns the host's network interfaces into plain records of name, display name and address
 * strings, and lists the system's IP addresses as strings. getSystemInterfaces and the
 * getSystemInetAddresses family walk the java.net.NetworkInterface enumeration and map each
 * InetAddress to a string through HostAddressMapper; the family differs only in the Condition used
 * to filter the addresses. Every path reads the static flags of TransportAddress. When they are
 * null, which is how that class leaves them after it loads, the walks cover the whole enumeration;
 * when they are set, each walk stops after the first interface.
 */
package com.elrorio.util.k;

import com.elrorio.util.NullCheck;
import com.elrorio.util.Marker;
import com.elrorio.util.TextUtil;
import com.elrorio.util.collection.Accumulator;
import com.elrorio.util.collection.CollectionHelper;
import com.elrorio.util.collection.FilterUtil;
import com.elrorio.util.collection.IterationUtil;
import com.elrorio.util.collection.Mapping;
import com.elrorio.util.condition.Condition;
import com.elrorio.util.condition.AcceptAll;
import com.elrorio.util.condition.impl.TypeCondition;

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

@Marker
public class NetworkInterfaceInfo {
    /**
     * Three fixed text pieces that toString places around the name, the display name and the
     * address list, used in index order 0, 2, 1; the static block fills them once at class load
     * and interns them.
     */
    private static final String[] labels;
    static {
        // decodes the packed string table: each chunk is prefixed by its length
        int sStaticInd = 0;
        String sStaticClear = "";
        labels = new String[3];
        // The first chunk's length is given here as a char code; each later length is the char
        // right after the previous chunk, and the loop steps past that char before reading the
        // next chunk.
        int sStaticLen = '\u001c';
        for (int sStaticInd1 = 0; ; ) {
            char[] c = sStaticClear.substring(sStaticInd1, sStaticInd1 + sStaticLen).toCharArray();
            for (int sStaticInd2 = 0; c.length > sStaticInd2; ++sStaticInd2) {
                int tmp;
                // The mask index is the position within the current chunk, so the seven-entry
                // cycle starts again at zero for every chunk.
                switch (sStaticInd2 % 7) {
                    case 0:
                        tmp = 39;
                        break;
                    case 1:
                        tmp = 74;
                        break;
                    case 2:
                        tmp = 42;
                        break;
                    case 3:
                        tmp = 36;
                        break;
                    case 4:
                        tmp = 4;
                        break;
                    case 5:
                        tmp = 21;
                        break;
                    default:
                        tmp = 80;
                        break;
                }
                c[sStaticInd2] = (char) (c[sStaticInd2] ^ (26 ^ tmp));
            }
            labels[sStaticInd++] = new String(c).intern();
            sStaticInd1 += sStaticLen;
            // The loop ends when the offset reaches the end of the packed text, and the array has
            // three slots, so a fourth chunk would overflow the store above.
            if (sStaticInd1 >= sStaticClear.length()) break;
            sStaticLen = sStaticClear.charAt(sStaticInd1++);
        }
    }
    private String name;
    private String displayName;
    /**
     * Stored as given and not copied, so getAddresses hands out the same array that was passed in.
     */
    private String addresses[];

    /**
     * A null collection throws NullPointerException from toArray before any of the setters' checks
     * run.
     */
    public NetworkInterfaceInfo(String name, String displayName, Collection<String> addresses) {
        this(name, displayName, addresses.toArray(new String[0]));
    }

    public NetworkInterfaceInfo(String name, String displayName, String addresses[]) {
        boolean flagsSet = TransportAddress.getFlags() != null;
        setName(name);
        // With flags null, a null display name falls back to the name, so ("eth0", null, ...) gets
        // the display name "eth0". With flags set, a null display name goes to setDisplayName as
        // it is.
        setDisplayName(!flagsSet && displayName == null ? name : displayName);
        setAddresses(addresses);
    }

    /**
     * Leaves all three fields null, because the setters and their null checks are bypassed.
     */
    public NetworkInterfaceInfo() {
    }

    /**
     * Builds one record per interface, in the order the platform enumerates them.
     */
    public static NetworkInterfaceInfo[] getSystemInterfaces() throws SocketException {
        List<NetworkInterfaceInfo> interfaces = new LinkedList<NetworkInterfaceInfo>();
        boolean flagsSet = TransportAddress.getFlags() != null;
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();

        do {
            if (!nets.hasMoreElements()) break;

            NetworkInterface networkInterface = nets.nextElement();
            // With flags null, interfaces that have no address are skipped. getInetAddresses is
            // called again on the next line, so a fresh enumeration is mapped rather than the one
            // already checked here.
            if (!flagsSet && !networkInterface.getInetAddresses().hasMoreElements()) continue;
            List<String> addresses = CollectionHelper.toList(Mapping.map(networkInterface.getInetAddresses(), new HostAddressMapper(null)));
            // Falls back to the interface name when the platform gives no display name, so the
            // record never depends on the constructor's own fallback.
            interfaces.add(new NetworkInterfaceInfo(networkInterface.getName(), networkInterface.getDisplayName() != null ? networkInterface.getDisplayName() : networkInterface.getName(), addresses));
        } while (!flagsSet);
        return interfaces.toArray(new NetworkInterfaceInfo[0]);
    }

    public static String[] getSystemInetAddresses() throws SocketException {
        return getSystemInetAddresses(new AcceptAll());
    }

    public static String[] getSystemInet4Addresses() throws SocketException {
        return getSystemInetAddresses(new TypeCondition(Inet4Address.class));
    }

    public static String[] getSystemInet6Addresses() throws SocketException {
        return getSystemInetAddresses(new TypeCondition(Inet6Address.class));
    }

    /**
     * Filters each interface's addresses with the condition, maps the survivors to strings and
     * adds them to one accumulator. The result therefore holds the addresses of every interface in
     * enumeration order, and an interface with no matching address adds nothing.
     */
    public static String[] getSystemInetAddresses(Condition<InetAddress> condition) throws SocketException {
        Accumulator collected = Accumulator.create();
        boolean flagsSet = TransportAddress.getFlags() != null;
        for (Iterator<NetworkInterface> i = IterationUtil.iterate(NetworkInterface.getNetworkInterfaces()); i.hasNext(); ) {
            CollectionHelper.addAll(Mapping.map(FilterUtil.filter(i.next().getInetAddresses(), condition), new HostAddressMapper(null)), collected);
            // With flags set, only the first interface's addresses are collected.
            if (flagsSet) break;
        }
        return CollectionHelper.toArray(collected.result(), String.class);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        NullCheck.checkNotNull(name);
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        NullCheck.checkNotNull(displayName);
        this.displayName = displayName;
    }

    public String[] getAddresses() {
        return addresses;
    }

    public void setAddresses(String addresses[]) {
        NullCheck.checkArrayNotNull(addresses);
        this.addresses = addresses;
    }

    @Override
    public String toString() {
        // Wraps the name and the display name in single quotes, and renders the address array
        // through TextUtil.arrayToString.
        return (new StringBuilder()).append(labels[0]).append(name).append('\'').append(labels[2]).append(displayName).append('\'').append(labels[1]).append(TextUtil.arrayToString(addresses)).append("").toString();
    }
}
