package com.elrorio.util.j;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetworkInterfaceInfoTest {

    @Test
    void findsTheLoopbackInterface() throws Exception {
        boolean found = false;
        for (NetworkInterfaceInfo info : NetworkInterfaceInfo.getSystemInterfaces()) {
            found |= Arrays.asList(info.getAddresses()).contains("127.0.0.1") && !info.getDisplayName().isEmpty();
        }
        assertTrue(found);
    }

    @Test
    void filtersAddressesByFamily() throws Exception {
        List<String> all = Arrays.asList(NetworkInterfaceInfo.getSystemInetAddresses());
        List<String> ipv4 = Arrays.asList(NetworkInterfaceInfo.getSystemInet4Addresses());
        List<String> ipv6 = Arrays.asList(NetworkInterfaceInfo.getSystemInet6Addresses());
        assertTrue(ipv4.contains("127.0.0.1"));
        assertFalse(ipv6.contains("127.0.0.1"));
        assertTrue(all.containsAll(ipv4) && all.containsAll(ipv6));
        for (String address : ipv6) {
            assertTrue(address.contains(":"));
        }
    }

    @Test
    void refusesMissingNamesAndAddresses() {
        assertThrows(NullPointerException.class, () -> new NetworkInterfaceInfo(null, "lo", new String[0]));
        assertThrows(NullPointerException.class, () -> new NetworkInterfaceInfo("lo", "lo", new String[]{null}));
    }

}
