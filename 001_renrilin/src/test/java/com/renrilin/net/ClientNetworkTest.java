/*
 * Checks ClientNetwork against values read straight from the host: the kernel hostname file,
 * InetAddress, the interface list and a socket the test binds itself. Reading /proc and expecting
 * an lo: interface in the ifconfig output tie these tests to Linux.
 */
package com.renrilin.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ClientNetworkTest {
    private final ClientNetwork network = new ClientNetwork();

    @Test
    void computerNameComesFromThePropertyThenTheOsCommand() throws Exception {
        String kernelHostname = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
        assertEquals(kernelHostname, network.getOsComputerName());
        assertEquals(kernelHostname, network.getComputerName());

        // Once COMPUTERNAME is set, getComputerName prefers it, while getComputerName(false) still
        // reports the operating system's name.
        System.setProperty("COMPUTERNAME", "desk-42");
        try {
            assertEquals("desk-42", network.getComputerName());
            assertEquals(kernelHostname, network.getComputerName(false));
        } finally {
            // Cleared in finally so later tests see the property unset again.
            System.clearProperty("COMPUTERNAME");
        }
    }

    @Test
    void reportsHostAddressAndConnectivity() throws Exception {
        assertEquals(InetAddress.getLocalHost().getHostAddress(), network.getComputerHostAddress());
        // Connectivity is expected to match whether any interface whose name does not start with
        // lo has at least one address.
        boolean addressedNonLoopback = NetworkInterface.networkInterfaces()
            .anyMatch(ni -> !ni.getName().startsWith("lo") && ni.inetAddresses().findAny().isPresent());
        assertEquals(addressedNonLoopback, network.isConnected());
    }

    @Test
    void findsTheInterfaceOfAnAddress() throws Exception {
        assertTrue(network.getNetworkInterfaceForAddress("127.0.0.1").isLoopback());
        // A literal address maps to its interface, while a host name such as localhost is
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> network.getNetworkInterfaceForAddress("localhost"));
    }

    @Test
    void netstatListsASocketThisProcessHolds() throws Exception {
        try (ServerSocket socket = new ServerSocket()) {
            // Port 0 takes any free port; netstat must then list that exact address and port.
            socket.bind(new InetSocketAddress("127.0.0.1", 0));
            assertTrue(network.netstat().contains("127.0.0.1:" + socket.getLocalPort()));
        }
    }

    @Test
    void ifconfigListsTheLoopbackInterface() {
        String ifconfig = network.ifconfig();
        assertTrue(ifconfig.contains("lo:") && ifconfig.contains("127.0.0.1"), ifconfig);
    }
}
