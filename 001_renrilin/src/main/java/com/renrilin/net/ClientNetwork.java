/*
 * Collects facts about the local machine's network. It reports whether any non-loopback interface
 * has an address, resolves a computer name through a chain of fallbacks, and returns the host
 * address and raw output of OS network commands. netstat and ifconfig, and getOsComputerName
 * outside Windows, pick an argument array for the detected OS and run it through
 * SystemCommandRunner, with stdout and stderr captured into fresh buffers. Any stderr text is
 * logged and the captured stdout is returned. Failures are logged rather than thrown, so callers
 * receive whatever output was collected, often an empty string.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.io.IOUtilService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;
import com.google.common.net.InetAddresses;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;

public class ClientNetwork {

    private static final Logger log = LoggerFactory.getLogger(ClientNetwork.class);
    /**
     * Matching is by prefix, so "lo", "lo0" and any other interface whose name begins with "lo"
     * are all treated as loopback and skipped.
     */
    private static final String LOOPBACK = "lo";
    private static final String DEFAULT_COMPUTER_NAME = "Computer";
    final static String MAC_ADDR_SEP = ":";

    private final IOUtilService ioUtilService = new IOUtilService();

    /**
     * Each array is the program followed by its arguments, handed whole to SystemCommandRunner; an
     * OS with no matching entry leaves the caller's empty array in place.
     */
    private interface NetstatCommand {
        // lsof -PnTfqs -a -i -c Crash -c java
        String[] Mac = new String[] {"lsof", "-PnTfqs", "-a", "-i", "-c", "Crash", "-c", "java"};
        // lsof -Pn -a -i -c Crash -c java
        String[] Linux = new String[] {"lsof", "-Pn", "-a", "-i", "-c", "Crash", "-c", "java"};
        String[] Windows = new String[] {"netstat", "-anop", "tcp"};
    }

    private interface IfconfigCommand {
        String[] Mac = new String[] {"/sbin/ifconfig"};
        String[] Linux = new String[] {"/sbin/ifconfig"};
        String[] Windows = new String[] {"ipconfig", "/all"};
    }

    /**
     * There is no Windows entry because getOsComputerName reads the COMPUTERNAME environment
     * variable there instead of running a command.
     */
    private interface ComputerNameCommand {
        String[] Mac = new String[] {"scutil", "--get", "ComputerName"};
        String[] Linux = new String[] {"hostname"};
    }

    /**
     * Returns true as soon as one non-loopback interface lists at least one address of any kind;
     * interface up/down state is not checked, so this reports an addressed interface rather than
     * reachability. A SocketException is logged and yields false.
     */
    public boolean isConnected() {
        boolean connected = false;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                log.trace("Checking interface={}", networkInterface.getName());
                if (networkInterface.getName().startsWith(LOOPBACK)) {
                    log.trace("Local loopback...skipping");
                    continue;
                }

                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                // Only the presence of an address matters; the address itself is never inspected.
                if (addresses.hasMoreElements()) {
                    log.trace("Found an interface w/ addresses...break");

                    connected = true;
                    break;
                }
            }
        } catch (SocketException e) {
            log.warn("Problem determining network connectivity", e);
        }

        return connected;
    }

    public String getComputerName() {
        // Delegates with the COMPUTERNAME system property consulted first.
        return getComputerName(true);
    }

    /**
     * Determines the computer name, trying in turn the system property, the OS command, the local host name and
     * the local host address, and finally a default name.
     * 
     * @param useSystemProperty If true, try from System property first. This should normally be true.
     */
    public String getComputerName(boolean useSystemProperty) {
        String name = null;

        if (useSystemProperty) {
            name = SystemProperties.getOptional("COMPUTERNAME");
        }

        // Each fallback runs only while name is still null, empty or whitespace. For example, on a
        // Mac with the property unset and scutil printing "Studio\n", getOsComputerName yields
        // "Studio" and the later steps are skipped.
        if (StringUtils.isNotBlank(name) == false) {
            name = getOsComputerName();
        }

        if (StringUtils.isNotBlank(name) == false) {
            try {
                // A lookup failure is swallowed here, so name stays blank and the host address is
                // tried next.
                name = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                // do nothing
            }
        }

        if (StringUtils.isNotBlank(name) == false) {
            name = getComputerHostAddress();
        }

        if (StringUtils.isNotBlank(name) == false) {
            // This guarantees name is non-null before the Mac suffix check calls indexOf on it.
            name = DEFAULT_COMPUTER_NAME;
        }

        // Mac host names may end in ".local", so drop the suffix
        if (SystemProperties.isOs(Os.Macintosh)) {
            int index = name.indexOf(".local");
            // With "host.local", index is 4 and the result is "host"; "a.localdomain" also becomes
            // "a" because ".local" occurs inside it. The index > 0 test keeps a name that begins
            // with ".local" unchanged.
            if (index > 0) {
                name = name.substring(0, index);
            }
        }

        return name;
    }

    public String getComputerHostAddress() {
        try {
            // Returns null on failure; getComputerName treats that as blank and falls back to the
            // default name.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            log.warn("Unable to get computer's host address!");
        }

        return null;
    }

    public NetworkInterface getNetworkInterfaceForAddress(String address) throws IOException {
        // Guava's forString accepts only an IP literal and does no DNS lookup, so a host name
        // raises IllegalArgumentException. getByInetAddress returns null when no interface holds
        // the address.
        InetAddress inetAddress = InetAddresses.forString(address);
        return NetworkInterface.getByInetAddress(inetAddress);
    }

    /**
     * Runs the netstat OS command (lsof on Mac and Linux).
     * 
     * @return The output stream from the netstat command
     */
    public String netstat() {
        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        String[] cmd;
        {
            // Starting from an empty array lets an unrecognised OS skip the command, and gives the
            // catch block something to print.
            cmd = new String[] {};
            try {
                if (SystemProperties.isOs(Os.Macintosh)) {
                    cmd = NetstatCommand.Mac;
                } else if (SystemProperties.isOs(Os.Linux)) {
                    cmd = NetstatCommand.Linux;
                } else if (SystemProperties.isOs(Os.Windows)) {
                    cmd = NetstatCommand.Windows;
                }

                if (cmd.length > 0) {
                    SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                    runner.start();

                    // Stderr text is only logged; whatever stdout was captured is still returned.
                    if (errBuf.isEmpty() == false) {
                        log.info("netstat(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
                    }
                }
            } catch (Throwable e) {
                // The DebugException is built only to format the log message and is never thrown,
                // so the caller still receives partial or empty output.
                DebugException debugException = new DebugException("Problem running netstat cmd=" + Arrays.asList(cmd) + ", " + e, e);
                log.warn(debugException.getMessage(), e);
            }
        }

        return outBuf.toString();
    }

    /**
     * On Windows reads the COMPUTERNAME environment variable; otherwise runs the ComputerNameCommand for the
     * operating system.
     */
    public String getOsComputerName() {
        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        String[] cmd;
        {
            cmd = new String[] {};
            try {
                if (SystemProperties.isOs(Os.Windows)) {
                    // The environment value is returned as is and may be null; the newline
                    // stripping below does not apply to it.
                    return System.getenv("COMPUTERNAME");
                } else if (SystemProperties.isOs(Os.Macintosh)) {
                    cmd = ComputerNameCommand.Mac;
                } else if (SystemProperties.isOs(Os.Linux)) {
                    cmd = ComputerNameCommand.Linux;
                }

                if (cmd.length > 0) {
                    SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                    runner.start();

                    if (errBuf.isEmpty() == false) {
                        log.info("getOsComputerName(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
                    }
                }
            } catch (Throwable e) {
                log.warn("Problem running getOsComputerName cmd=" + Arrays.asList(cmd) + ", " + e);
            }
        }

        // handle the case where the computer name command also prints a newline
        return outBuf.toString().replaceAll("[\\r\\n]", "");
    }

    /**
     * Runs the ifconfig OS command (ipconfig on Windows).
     * 
     * @return The output stream from the ifconfig command
     */
    public String ifconfig() {
        StringBuilder outBuf = new StringBuilder();
        StringBuilder errBuf = new StringBuilder();
        String[] cmd;
        {
            cmd = new String[] {};
            try {
                if (SystemProperties.isOs(Os.Macintosh)) {
                    cmd = IfconfigCommand.Mac;
                } else if (SystemProperties.isOs(Os.Linux)) {
                    cmd = IfconfigCommand.Linux;
                } else if (SystemProperties.isOs(Os.Windows)) {
                    cmd = IfconfigCommand.Windows;
                }

                if (cmd.length > 0) {
                    SystemCommandRunner runner = new SystemCommandRunner(cmd).stdErr(errBuf).stdOut(outBuf);
                    runner.start();

                    if (errBuf.isEmpty() == false) {
                        log.info("ifconfig(): Error calling cmd=" + Arrays.asList(cmd) + "; " + errBuf);
                    }
                }
            } catch (Throwable e) {
                DebugException debugException = new DebugException("Problem running ifconfig cmd=" + Arrays.asList(cmd) + ", " + e, e);
                log.warn(debugException.getMessage(), e);
            }
        }

        // Only leading and trailing whitespace is trimmed, whereas getOsComputerName removes every
        // CR and LF.
        return outBuf.toString().trim();
    }
}
