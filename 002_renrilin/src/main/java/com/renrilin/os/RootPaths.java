/*
 * Asks the Windows Kernel32 API, through JNA, for the type of a drive root, so it needs a Windows
 * host.
 */
package com.renrilin.os;

import com.sun.jna.platform.win32.Kernel32;

public class RootPaths {

    /**
     * @return the Windows drive type of a root such as "C:\", e.g. 1 (DRIVE_NO_ROOT_DIR) when the
     *         root is not visible
     */
    public static int getDriveType(String root) {
        return Kernel32.INSTANCE.GetDriveType(root);
    }
}
