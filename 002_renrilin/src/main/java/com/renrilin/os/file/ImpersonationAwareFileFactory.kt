/*
 * Chooses, per path, between the impersonation-aware wrappers and the plain java.io file, stream
 * and random-access classes, returning a wrapper only for a root install on Windows whose path
 * root cannot be seen without impersonation. The factory methods decide through
 * isWindowsRootInstallAndRequiresImpersonation. That method strips long-path prefixes and trailing
 * colon suffixes and reduces the path to its upper-cased root. It then tests the root as a UNC
 * path through Shlwapi, and otherwise compares its drive type with and without impersonation.
 * Answers are kept per root in a map shared across threads, and native loading failures become a
 * plain false.
 */
package com.renrilin.os.file

import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.RootPaths
import com.renrilin.utils.Os
import com.renrilin.utils.SystemProperties
import com.sun.jna.platform.win32.Shlwapi
import com.sun.jna.platform.win32.WinBase
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import org.apache.commons.lang3.StringUtils

object ImpersonationAwareFileFactory {
    private val log: Logger = LoggerFactory.getLogger(ImpersonationAwareFileFactory::class.java)
    /**
     * Read once when the object is initialised. When it is false, every check returns false before
     * touching the path, the cache or any Windows library.
     */
    private val isWindowsRootInstall = SystemProperties.isOs(Os.Windows) && SystemProperties.isRootInstall()
    /**
     * Maps an upper-cased root such as "C:\" to its last answer. Entries are only ever added here.
     * A root whose checks throw, or that stays hidden even under impersonation, is not stored and
     * is probed again on the next call.
     */
    private val cachedRoots: ConcurrentMap<String, Boolean> = ConcurrentHashMap()

    @JvmStatic
    fun createFileObject(pathname: String): File {
        return if (isWindowsRootInstallAndRequiresImpersonation(pathname)) ImpersonationAwareFile(pathname) else File(pathname)
    }

    @JvmStatic
    fun createFileObject(parent: String?, child: String): File {
        // A non-empty parent alone decides and the child is not examined. With a null or empty
        // parent, the child is tested and, if it needs impersonation, becomes the wrapper's whole
        // path.
        if (!parent.isNullOrEmpty() && isWindowsRootInstallAndRequiresImpersonation(parent)) {
            return ImpersonationAwareFile(parent, child)
        }
        if (parent.isNullOrEmpty() && isWindowsRootInstallAndRequiresImpersonation(child)) {
            return ImpersonationAwareFile(child)
        }
        return File(parent, child)
    }

    @JvmStatic
    fun createFileObject(parent: File?, child: String): File {
        // A parent that is already a wrapper keeps the result wrapped without a new check, so
        // wrapping carries down a tree once its top needed it.
        if (parent is ImpersonationAwareFile) {
            return ImpersonationAwareFile(parent, child)
        }
        if (parent != null && isWindowsRootInstallAndRequiresImpersonation(parent.path)) {
            return ImpersonationAwareFile(parent, child)
        }
        if (parent == null && isWindowsRootInstallAndRequiresImpersonation(child)) {
            return ImpersonationAwareFile(child)
        }
        return File(parent, child)
    }

    @JvmStatic
    fun ensureFileObject(file: File?): File? {
        // Null and existing wrappers come back as given. A plain File that needs impersonation is
        // rewrapped through the constructor that makes its path absolute.
        if (file != null && file !is ImpersonationAwareFile) {
            return if (isWindowsRootInstallAndRequiresImpersonation(file.path)) ImpersonationAwareFile(file) else file
        }
        return file
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createRandomAccessFile(file: File, mode: String): RandomAccessFile {
        return if (isWindowsRootInstallAndRequiresImpersonation(file.path)) ImpersonationAwareRandomAccessFile.create(
            file,
            mode
        ) else RandomAccessFile(file, mode)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createRandomAccessFile(filename: String, mode: String): RandomAccessFile {
        return if (isWindowsRootInstallAndRequiresImpersonation(filename)) ImpersonationAwareRandomAccessFile.create(
            filename,
            mode
        ) else RandomAccessFile(filename, mode)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFileInputStream(file: File): FileInputStream {
        return if (isWindowsRootInstallAndRequiresImpersonation(file.path)) ImpersonationAwareFileInputStream.create(
            file
        ) else FileInputStream(file)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFileInputStream(filename: String): FileInputStream {
        return if (isWindowsRootInstallAndRequiresImpersonation(filename)) ImpersonationAwareFileInputStream.create(
            filename
        ) else FileInputStream(filename)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFileOutputStream(filename: String): FileOutputStream {
        return if (isWindowsRootInstallAndRequiresImpersonation(filename)) ImpersonationAwareFileOutputStream.create(
            filename
        ) else FileOutputStream(filename)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFileOutputStream(filename: String, append: Boolean): FileOutputStream {
        return if (isWindowsRootInstallAndRequiresImpersonation(filename)) ImpersonationAwareFileOutputStream.create(
            filename,
            append
        ) else FileOutputStream(filename, append)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFileOutputStream(file: File): FileOutputStream {
        return if (isWindowsRootInstallAndRequiresImpersonation(file.path)) ImpersonationAwareFileOutputStream.create(
            file
        ) else FileOutputStream(file)
    }

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createFileOutputStream(file: File, append: Boolean): FileOutputStream {
        return if (isWindowsRootInstallAndRequiresImpersonation(file.path)) ImpersonationAwareFileOutputStream.create(
            file,
            append
        ) else FileOutputStream(file, append)
    }

    @JvmStatic
    fun isWindowsRootInstallAndRequiresImpersonation(path: Path): Boolean {
        return isWindowsRootInstallAndRequiresImpersonation(path.toString())
    }

    @JvmStatic
    fun isWindowsRootInstallAndRequiresImpersonation(pathname: String?): Boolean {
        if (!isWindowsRootInstall) {
            return false
        }
        // Null and empty paths count as not needing impersonation and never reach the cache.
        if (pathname == null || pathname.isEmpty()) {
            return false
        }

        //remove long windows paths prefix "\\?\", and turn its UNC form back into "\\"
        //Input:                Result:
        //xyz                   xyz
        //\\?\C:\xyz            C:\xyz
        //\\?\UNC\server\share  \\server\share
        var resolvedPathName: String? = if (StringUtils.startsWithIgnoreCase(pathname, "\\\\?\\UNC\\"))
            "\\\\" + pathname.substring(8) else StringUtils.removeStart(pathname, "\\\\?\\")

        //cut off everything from the last colon until the only colon left is the drive colon at index 1
        while (StringUtils.countMatches(resolvedPathName, ':') > 0 && StringUtils.lastIndexOf(resolvedPathName, ":") != 1) resolvedPathName =
            StringUtils.substringBeforeLast(resolvedPathName, ":")

        // normalize path so we can cache using a consistent key
        var rootPath: Path? = null
        // After the loop, "C:\data\f.txt:stream" has been cut once to "C:\data\f.txt", and
        // "name:tag" has become "name"; a colon at index 1 stays. The path is then made absolute
        // against the working directory, so a relative "xyz" yields the current drive's root such
        // as "C:\", while "\\server\share\x" yields "\\server\share\". An illegal path gives false
        // and is not cached.
        try {
            rootPath = resolvedPathName?.let { Path.of(it).toAbsolutePath().root }
        } catch (e: InvalidPathException) {
            log.error("Could not get root path of {}", resolvedPathName, e)
            return false
        }

        if (rootPath == null) {
            log.error(
                "Root path of {} is null.",
                resolvedPathName,
                Arrays.toString(Thread.currentThread().stackTrace)
            )
            return false
        }

        // Upper-casing with Locale.ROOT makes "c:\" and "C:\" share one cache key whatever the
        // default locale is.
        val rootPathName = rootPath.toString().uppercase(Locale.ROOT)
        //results are cached per root
        if (cachedRoots.containsKey(rootPathName)) {
            // Because entries are never removed, the value exists once containsKey has seen it.
            // Two threads may still both miss the cache for a new root, and then both probe it and
            // store an answer.
            return cachedRoots[rootPathName]!!
        }
        try {
            if (Shlwapi.INSTANCE.PathIsUNC(rootPathName)) {
                log.info("UNC path {} requires impersonation to access.", rootPathName)
                cachedRoots[rootPathName] = true
                return true
            }
        } catch (exception: Throwable) {
            return processException(exception, "Shlwapi")
        }
        try {
            // DRIVE_NO_ROOT_DIR: the root is not visible to the current user
            if (RootPaths.getDriveType(rootPathName) == WinBase.DRIVE_NO_ROOT_DIR) {
                // This second probe runs under impersonation. Any drive type other than
                // DRIVE_NO_ROOT_DIR means the root is visible only that way. If the root stays
                // hidden, the answer is false and is left uncached.
                if (Impersonation.impersonate { RootPaths.getDriveType(rootPathName) } != WinBase.DRIVE_NO_ROOT_DIR) {
                    log.info("Drive {} requires impersonation to access.", rootPathName)
                    cachedRoots[rootPathName] = true
                    return true
                }
                return false
            }
        } catch (exception: Throwable) {
            return processException(exception, "Kernel32")
        }
        // A root that is visible without impersonation, whatever its drive type, is cached as
        // false.
        cachedRoots[rootPathName] = false
        return false
    }

    @JvmStatic
    private fun processException(exception: Throwable, library: String): Boolean {
        val errorMessage = "CRITICAL: Windows library $library is not loaded on this platform."
        // NoClassDefFoundError, ExceptionInInitializerError and UnsatisfiedLinkError are all
        // LinkageError subclasses, so this branch covers every linkage failure. It returns false
        // without caching, so the native call is tried again for that root on every check.
        when (exception) {
                    is NoClassDefFoundError,
                    is ExceptionInInitializerError,
                    is UnsatisfiedLinkError,
                    is LinkageError->{
                            log.error(errorMessage, exception)
                            return false
                    }
            is Error -> {
                // Any other Error counts as a missing library only when its message contains this
                // phrase. Every other Error, and every throwable that is not an Error, propagates
                // to the caller of isWindowsRootInstallAndRequiresImpersonation.
                if (exception.message?.contains("not a supported OS platform") == true) {
                    log.error(errorMessage, exception)
                    return false
                }
                throw exception
            }
            else -> throw exception
        }
    }
}
