/*
 * Reports the longest absolute path the current OS accepts, returning fixed limits for macOS,
 * Linux and other systems. On Windows it reads a registry flag once and caches the result in a
 * volatile field, so later calls skip the registry. Concurrent first calls may each read the
 * registry before either stores its result.
 */
package com.renrilin.os.win

import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.win.registry.RegistryEditorService
import com.renrilin.utils.Os
import com.renrilin.utils.SystemProperties
import com.sun.jna.platform.win32.WinReg

object WindowsPathCapabilities {
    private val log: Logger = LoggerFactory.getLogger(WindowsPathCapabilities::class.java)

    /**
     * Legacy MAX_PATH baseline.
     */
    const val WINDOWS_MAX_PATH = 260

    /**
     * Win32 \\?\ extended-length form ceiling when long paths are enabled.
     */
    const val WINDOWS_LONG_MAX_PATH = 32767

    /**
     * Defaults for non-Windows OS.
     */
    const val MAC_PATH_LIMIT = 1024
    const val LINUX_PATH_LIMIT = 4096

    private const val LONG_PATHS_KEY = "SYSTEM\\CurrentControlSet\\Control\\FileSystem"
    private const val LONG_PATHS_VALUE = "LongPathsEnabled"

    /**
     * Null means the Windows limit is not yet resolved. Volatile makes a stored value visible
     * across threads, and racing callers store the same value.
     */
    @Volatile
    private var cachedWindowsMax: Int? = null

    /**
     * Returns the effective maximum absolute path length for the current OS.
     * On Windows this reflects registry long-path capability. Cached after first check.
     */
    @JvmStatic
    fun getEffectiveMaxPathLength(): Int {
        return when (SystemProperties.getOs()) {
            Os.Windows -> cachedWindowsMax ?: run {
                // For example, LongPathsEnabled set to 1 gives 32767, while an absent value, 0 or
                // 2 gives 260.
                val resolved = if (areWindowsLongPathsEnabled()) WINDOWS_LONG_MAX_PATH else WINDOWS_MAX_PATH
                cachedWindowsMax = resolved
                log.debug("Resolved effective Windows max path length to {}", resolved)
                resolved
            }

            Os.Macintosh -> MAC_PATH_LIMIT
            Os.Linux -> LINUX_PATH_LIMIT
            // Unrecognised systems share the Linux limit.
            Os.Other -> LINUX_PATH_LIMIT
        }
    }

    private fun areWindowsLongPathsEnabled(): Boolean {
        return try {
            val reg = RegistryEditorService()
            // The existence check runs first, so a missing value short-circuits to false without
            // calling getIntValue.
            reg.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, LONG_PATHS_KEY, LONG_PATHS_VALUE) &&
                    reg.getIntValue(WinReg.HKEY_LOCAL_MACHINE, LONG_PATHS_KEY, LONG_PATHS_VALUE) == 1
        } catch (t: Throwable) {
            // Any Throwable counts as disabled, so the 260 baseline is then cached for the rest of
            // the process.
            log.debug("Unable to read {}\\{}; assuming long paths disabled. e={}", LONG_PATHS_KEY, LONG_PATHS_VALUE, t.toString())
            false
        }
    }
}
