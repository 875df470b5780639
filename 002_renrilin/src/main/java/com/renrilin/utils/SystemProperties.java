/*
 * Static helpers that read JVM system properties on every call, so changes made with
 * System.setProperty take effect at once.
 */
package com.renrilin.utils;

import java.util.Locale;

public class SystemProperties {

    /**
     * Read from os.name on each call.
     */
    public static Os getOs() {
        // The name is lowercased with Locale.ROOT so the prefix tests do not depend on the default
        // locale; Mac OS X matches mac, and a missing property gives Other.
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return Os.Windows;
        } else if (name.startsWith("mac")) {
            return Os.Macintosh;
        } else if (name.startsWith("linux")) {
            return Os.Linux;
        }
        return Os.Other;
    }

    public static boolean isOs(Os os) {
        return getOs() == os;
    }

    /**
     * @return the system property of that name, or null when it is not set
     */
    public static String getOptional(String name) {
        return System.getProperty(name);
    }

    /**
     * Whether the process runs as the machine's administrative account: SYSTEM on Windows, root
     * elsewhere.
     */
    public static boolean isRootInstall() {
        String user = System.getProperty("user.name");
        // SYSTEM is matched ignoring case, while root must match exactly.
        return isOs(Os.Windows) ? "SYSTEM".equalsIgnoreCase(user) : "root".equals(user);
    }
}
