/*
 * Routes each java.nio.file.Files operation through a choice made on every call. The path argument
 * is passed to isWindowsRootInstallAndRequiresImpersonation. When that returns true, the identical
 * Files call is wrapped in a lambda and handed to Impersonation.impersonate; otherwise it runs
 * directly. Arguments, return values and varargs are forwarded unchanged, with the spread operator
 * unpacking each vararg array back into Files. No state is kept between calls, so the check
 * repeats every time and no call order is required. Wrappers whose Files counterpart declares
 * IOException pass IOException::class.java to impersonate, and the others use the single-argument
 * form.
 */
package com.renrilin.os.file

import com.renrilin.os.file.ImpersonationAwareFileFactory.isWindowsRootInstallAndRequiresImpersonation
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.SeekableByteChannel
import java.nio.charset.Charset
import java.nio.file.CopyOption
import java.nio.file.DirectoryStream
import java.nio.file.FileStore
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.FileAttributeView
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.UserPrincipal
import java.util.function.BiPredicate
import java.util.stream.Stream

/**
 * A mirror of the standard Java [Files] class, with methods providing the same functionality
 * but run under [Impersonation] when [ImpersonationAwareFileFactory] reports that a path requires it.
 * @see Files
 * @see Impersonation
 * @see ImpersonationAwareFileFactory
 */
object ImpersonationAwareFiles {

    /**
     * Only the open runs inside the impersonation block. The returned stream is read after this
     * method returns, outside that block, and the caller must close it.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newInputStream(path: Path, vararg options: OpenOption): InputStream {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.newInputStream(path, *options) }
        } else {
            Files.newInputStream(path, *options)
        }
    }

    /**
     * With no options, Files opens with CREATE, TRUNCATE_EXISTING and WRITE, so an existing file
     * is emptied. The check is made on the target path whether or not the file exists yet.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newOutputStream(path: Path, vararg options: OpenOption): OutputStream {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.newOutputStream(path, *options) }
        } else {
            Files.newOutputStream(path, *options)
        }
    }

    /**
     * The options set and attrs go straight to Files; attrs only take effect when the channel
     * creates the file. Later reads, writes and seeks on the channel happen outside this call.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newByteChannel(path: Path, options: Set<OpenOption>, vararg attrs: FileAttribute<*>): SeekableByteChannel {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.newByteChannel(path, options, *attrs) }
        } else {
            Files.newByteChannel(path, options, *attrs)
        }
    }

    /**
     * Same open as the set-based overload, with the options given as varargs. No options means the
     * channel is opened for reading only.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newByteChannel(path: Path, vararg options: OpenOption): SeekableByteChannel {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.newByteChannel(path, *options) }
        } else {
            Files.newByteChannel(path, *options)
        }
    }

    /**
     * The stream is opened under the chosen identity, but the caller iterates it after this
     * returns. It holds an open directory handle until it is closed, for example with use {}.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newDirectoryStream(dir: Path): DirectoryStream<Path> {
        return if (isWindowsRootInstallAndRequiresImpersonation(dir)) {
            Impersonation.impersonate(IOException::class.java) { Files.newDirectoryStream(dir) }
        } else {
            Files.newDirectoryStream(dir)
        }
    }

    /**
     * The glob is matched against entry file names, so "*.log" keeps a.log and drops a.txt.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newDirectoryStream(dir: Path, glob: String): DirectoryStream<Path> {
        return if (isWindowsRootInstallAndRequiresImpersonation(dir)) {
            Impersonation.impersonate(IOException::class.java) { Files.newDirectoryStream(dir, glob) }
        } else {
            Files.newDirectoryStream(dir, glob)
        }
    }

    /**
     * The filter is applied while the stream is iterated, which is after this method has returned
     * and outside the impersonation block.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newDirectoryStream(dir: Path, filter: DirectoryStream.Filter<in Path?>): DirectoryStream<Path> {
        return if (isWindowsRootInstallAndRequiresImpersonation(dir)) {
            Impersonation.impersonate(IOException::class.java) { Files.newDirectoryStream(dir, filter) }
        } else {
            Files.newDirectoryStream(dir, filter)
        }
    }

    /**
     * Throws FileAlreadyExistsException when the path exists, so success means this call created
     * the file. The check is made on a path that need not exist yet.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createFile(path: Path, vararg attrs: FileAttribute<*>): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.createFile(path, *attrs) }
        } else {
            Files.createFile(path, *attrs)
        }
    }

    /**
     * The parent must already exist, and an existing entry at dir causes
     * FileAlreadyExistsException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createDirectory(dir: Path, vararg attrs: FileAttribute<*>): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(dir)) {
            Impersonation.impersonate(IOException::class.java) { Files.createDirectory(dir, *attrs) }
        } else {
            Files.createDirectory(dir, *attrs)
        }
    }

    /**
     * The decision is made once, from the deepest directory. All missing parents are then created
     * under that single choice, and an already existing directory is not an error.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createDirectories(dir: Path, vararg attrs: FileAttribute<*>): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(dir)) {
            Impersonation.impersonate(IOException::class.java) { Files.createDirectories(dir, *attrs) }
        } else {
            Files.createDirectories(dir, *attrs)
        }
    }

    /**
     * dir decides because the generated name is placed inside it. A prefix "job" and suffix ".tmp"
     * give a name that starts with job, ends with .tmp and has random characters between.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createTempFile(dir: Path, prefix: String, suffix: String, vararg attrs: FileAttribute<*>): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(dir)) {
            Impersonation.impersonate(IOException::class.java) { Files.createTempFile(dir, prefix, suffix, *attrs) }
        } else {
            Files.createTempFile(dir, prefix, suffix, *attrs)
        }
    }

    /**
     * Because prefix and suffix are non-null Kotlin Strings, the null defaults that Files accepts
     * cannot be requested through this overload.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createTempFile(prefix: String, suffix: String, vararg attrs: FileAttribute<*>): Path {
        // no need for impersonation since this is going to be in a temp directory
        return Files.createTempFile(prefix, suffix, *attrs)
    }

    /**
     * dir decides, and the new directory gets a generated name that starts with prefix.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createTempDirectory(dir: Path, prefix: String, vararg attrs: FileAttribute<*>): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(dir)) {
            Impersonation.impersonate(IOException::class.java) { Files.createTempDirectory(dir, prefix, *attrs) }
        } else {
            Files.createTempDirectory(dir, prefix, *attrs)
        }
    }

    /**
     * Files chooses the default temporary directory, so no path is available to test.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createTempDirectory(prefix: String, vararg attrs: FileAttribute<*>): Path {
        // no need for impersonation since this is going to be in a temp directory
        return Files.createTempDirectory(prefix, *attrs)
    }

    /**
     * Only link is tested because that is where the new entry is written. The target is stored as
     * the link's contents and may be relative or may not exist.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createSymbolicLink(link: Path, target: Path, vararg attrs: FileAttribute<*>): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(link)) {
            Impersonation.impersonate(IOException::class.java) { Files.createSymbolicLink(link, target, *attrs) }
        } else {
            Files.createSymbolicLink(link, target, *attrs)
        }
    }

    /**
     * The decision rests on link, the location where the new directory entry appears.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createLink(link: Path, existing: Path): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(link)) {
            Impersonation.impersonate(IOException::class.java) { Files.createLink(link, existing) }
        } else {
            Files.createLink(link, existing)
        }
    }

    /**
     * Files throws NoSuchFileException for a missing path and DirectoryNotEmptyException for a
     * non-empty directory. Nothing is returned, so the if is used here as a statement.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun delete(path: Path) {
        if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.delete(path) }
        } else {
            Files.delete(path)
        }
    }

    /**
     * Returns false instead of throwing when nothing was there. True means this call removed the
     * entry.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun deleteIfExists(path: Path): Boolean {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.deleteIfExists(path) }
        } else {
            Files.deleteIfExists(path)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copy(source: Path, target: Path, vararg options: CopyOption): Path {
        // Either path is enough to take the impersonated branch. For example, an ordinary source
        // with a target that needs impersonation still runs the whole copy, both the read and the
        // write, inside the block.
        return if (isWindowsRootInstallAndRequiresImpersonation(source) || isWindowsRootInstallAndRequiresImpersonation(target)) {
            Impersonation.impersonate(IOException::class.java) { Files.copy(source, target, *options) }
        } else {
            Files.copy(source, target, *options)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun move(source: Path, target: Path, vararg options: CopyOption): Path {
        // Uses the same either-path rule as copy. Depending on options and file stores, the move
        // may be a rename or a copy followed by a delete, and all of it happens within one block.
        return if (isWindowsRootInstallAndRequiresImpersonation(source) || isWindowsRootInstallAndRequiresImpersonation(target)) {
            Impersonation.impersonate(IOException::class.java) { Files.move(source, target, *options) }
        } else {
            Files.move(source, target, *options)
        }
    }

    /**
     * Returns the stored target without resolving it. Throws NotLinkException when link is not a
     * symbolic link.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readSymbolicLink(link: Path): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(link)) {
            Impersonation.impersonate(IOException::class.java) { Files.readSymbolicLink(link) }
        } else {
            Files.readSymbolicLink(link)
        }
    }

    /**
     * Looks up the file store that holds path; later queries on the returned store run outside
     * this call.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getFileStore(path: Path): FileStore {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.getFileStore(path) }
        } else {
            Files.getFileStore(path)
        }
    }

    /**
     * Equal paths return true without touching the file system; otherwise both files are looked
     * up.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun isSameFile(path: Path, path2: Path): Boolean {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.isSameFile(path, path2) }
        } else {
            Files.isSameFile(path, path2)
        }
    }

    /**
     * Returns -1L when the contents match, or else the index of the first differing byte. For
     * example, "abc" against "abd" gives 2, and "ab" against "abc" also gives 2, the shorter
     * length.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun mismatch(path: Path, path2: Path): Long {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.mismatch(path, path2) }
        } else {
            Files.mismatch(path, path2)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun isHidden(path: Path): Boolean {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.isHidden(path) }
        } else {
            Files.isHidden(path)
        }
    }

    /**
     * Null means no installed detector recognised the type, so callers must handle a missing
     * result.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun probeContentType(path: Path): String? {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.probeContentType(path) }
        } else {
            Files.probeContentType(path)
        }
    }

    /**
     * Files returns null for an unsupported view type, which is why V has a nullable bound. Reads
     * and writes made later through the returned view happen outside this block.
     */
    @JvmStatic
    fun <V : FileAttributeView?> getFileAttributeView(path: Path, type: Class<V>, vararg options: LinkOption): V {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate { Files.getFileAttributeView(path, type, *options) }
        } else {
            Files.getFileAttributeView(path, type, *options)
        }
    }

    /**
     * Reads every attribute of the requested class in one bulk operation. For example,
     * BasicFileAttributes::class.java yields the size and times together.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun <A : BasicFileAttributes?> readAttributes(
        path: Path,
        type: Class<A>,
        vararg options: LinkOption
    ): A {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.readAttributes(path, type, *options) }
        } else {
            Files.readAttributes(path, type, *options)
        }
    }

    /**
     * The attribute name has the form view:name, and the view defaults to basic when it is
     * omitted, so "lastModifiedTime" means "basic:lastModifiedTime".
     */
    @JvmStatic
    @Throws(IOException::class)
    fun setAttribute(path: Path, attribute: String, value: Any?, vararg options: LinkOption): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.setAttribute(path, attribute, value, *options) }
        } else {
            Files.setAttribute(path, attribute, value, *options)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getAttribute(path: Path, attribute: String, vararg options: LinkOption): Any? {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.getAttribute(path, attribute, *options) }
        } else {
            Files.getAttribute(path, attribute, *options)
        }
    }

    /**
     * attributes lists the names to read, such as "posix:permissions,owner", or "*" for every
     * attribute of a view. The map keys are the names without the view prefix.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readAttributes(path: Path, attributes: String, vararg options: LinkOption): Map<String?, Any> {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.readAttributes(path, attributes, *options) }
        } else {
            Files.readAttributes(path, attributes, *options)
        }
    }

    /**
     * Throws UnsupportedOperationException when the file system has no POSIX attribute view.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getPosixFilePermissions(path: Path, vararg options: LinkOption): Set<PosixFilePermission> {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.getPosixFilePermissions(path, *options) }
        } else {
            Files.getPosixFilePermissions(path, *options)
        }
    }

    /**
     * Replaces the whole permission set rather than adding to it, and it also needs a POSIX
     * attribute view.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun setPosixFilePermissions(path: Path, perms: Set<PosixFilePermission?>): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.setPosixFilePermissions(path, perms) }
        } else {
            Files.setPosixFilePermissions(path, perms)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getOwner(path: Path, vararg options: LinkOption): UserPrincipal {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.getOwner(path, *options) }
        } else {
            Files.getOwner(path, *options)
        }
    }

    /**
     * owner is normally obtained from the file system's UserPrincipalLookupService.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun setOwner(path: Path, owner: UserPrincipal): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.setOwner(path, owner) }
        } else {
            Files.setOwner(path, owner)
        }
    }

    /**
     * Files returns false rather than throwing when attributes cannot be read, so no exception
     * type is given to impersonate. Links are never followed here.
     */
    @JvmStatic
    fun isSymbolicLink(path: Path): Boolean {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate { Files.isSymbolicLink(path) }
        } else {
            Files.isSymbolicLink(path)
        }
    }

    /**
     * Symbolic links are followed unless LinkOption.NOFOLLOW_LINKS is passed, and an unreadable
     * path reports false.
     */
    @JvmStatic
    fun isDirectory(path: Path, vararg options: LinkOption): Boolean {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate { Files.isDirectory(path, *options) }
        } else {
            Files.isDirectory(path, *options)
        }
    }

    /**
     * A link to a regular file counts as a regular file unless NOFOLLOW_LINKS is given.
     */
    @JvmStatic
    fun isRegularFile(path: Path, vararg options: LinkOption): Boolean {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate { Files.isRegularFile(path, *options) }
        } else {
            Files.isRegularFile(path, *options)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getLastModifiedTime(path: Path, vararg options: LinkOption): FileTime {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.getLastModifiedTime(path, *options) }
        } else {
            Files.getLastModifiedTime(path, *options)
        }
    }

    /**
     * The new time replaces only the last-modified time; the access and creation times are left
     * alone.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun setLastModifiedTime(path: Path, time: FileTime?): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.setLastModifiedTime(path, time) }
        } else {
            Files.setLastModifiedTime(path, time)
        }
    }

    /**
     * The result is in bytes. For files that are not regular files, the value depends on the file
     * system.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun size(path: Path): Long {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.size(path) }
        } else {
            Files.size(path)
        }
    }

    /**
     * exists and notExists can both be false when the state cannot be determined, for instance
     * when access is denied, so !exists(p) is not the same as notExists(p).
     */
    @JvmStatic
    fun exists(path: Path, vararg options: LinkOption): Boolean {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate { Files.exists(path, *options) }
        } else {
            Files.exists(path, *options)
        }
    }

    /**
     * True only when the absence of the file is confirmed, and false when the check itself fails.
     */
    @JvmStatic
    fun notExists(path: Path, vararg options: LinkOption): Boolean {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate { Files.notExists(path, *options) }
        } else {
            Files.notExists(path, *options)
        }
    }

    /**
     * The answer is a snapshot and may be out of date by the time the file is opened, so opening
     * can still fail.
     */
    @JvmStatic
    fun isReadable(path: Path): Boolean {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate { Files.isReadable(path) }
        } else {
            Files.isReadable(path)
        }
    }

    /**
     * Works like isReadable, but for write access.
     */
    @JvmStatic
    fun isWritable(path: Path): Boolean {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate { Files.isWritable(path) }
        } else {
            Files.isWritable(path)
        }
    }

    /**
     * Works like isReadable, but for permission to execute.
     */
    @JvmStatic
    fun isExecutable(path: Path): Boolean {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate { Files.isExecutable(path) }
        } else {
            Files.isExecutable(path)
        }
    }

    /**
     * Unlike walk and find, the whole traversal, including every visitor callback, runs inside
     * this call, so the visitor runs within the impersonation block too. The decision is made once
     * from start and not per descendant. maxDepth 0 visits only start, and 1 adds its direct
     * entries.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun walkFileTree(start: Path, options: Set<FileVisitOption?>, maxDepth: Int, visitor: FileVisitor<in Path>): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(start)) {
            Impersonation.impersonate(IOException::class.java) { Files.walkFileTree(start, options, maxDepth, visitor) }
        } else {
            Files.walkFileTree(start, options, maxDepth, visitor)
        }
    }

    /**
     * Equivalent to no options and Integer.MAX_VALUE depth, so symbolic links are not followed.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun walkFileTree(start: Path, visitor: FileVisitor<in Path>): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(start)) {
            Impersonation.impersonate(IOException::class.java) { Files.walkFileTree(start, visitor) }
        } else {
            Files.walkFileTree(start, visitor)
        }
    }

    /**
     * Bytes that are invalid for cs cause MalformedInputException during reading, not here.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newBufferedReader(path: Path, cs: Charset): BufferedReader {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.newBufferedReader(path, cs) }
        } else {
            Files.newBufferedReader(path, cs)
        }
    }

    /**
     * Decodes the file as UTF-8.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newBufferedReader(path: Path): BufferedReader {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.newBufferedReader(path) }
        } else {
            Files.newBufferedReader(path)
        }
    }

    /**
     * Characters that cs cannot encode cause an exception when they are written, after this
     * returns.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newBufferedWriter(path: Path, cs: Charset, vararg options: OpenOption): BufferedWriter {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.newBufferedWriter(path, cs, *options) }
        } else {
            Files.newBufferedWriter(path, cs, *options)
        }
    }

    /**
     * Encodes as UTF-8, with the same default options as newOutputStream.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun newBufferedWriter(path: Path, vararg options: OpenOption): BufferedWriter {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.newBufferedWriter(path, *options) }
        } else {
            Files.newBufferedWriter(path, *options)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copy(input: InputStream, target: Path, vararg options: CopyOption?): Long {
        // Only target is a path, so it alone decides. The input stream is read to its end inside
        // the block. Without REPLACE_EXISTING, an existing target causes
        // FileAlreadyExistsException. The return value is the number of bytes copied.
        return if (isWindowsRootInstallAndRequiresImpersonation(target)) {
            Impersonation.impersonate(IOException::class.java) { Files.copy(input, target, *options) }
        } else {
            Files.copy(input, target, *options)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copy(source: Path, output: OutputStream): Long {
        // Only source decides. Every byte is written to output within the block, and output is
        // left open for the caller.
        return if (isWindowsRootInstallAndRequiresImpersonation(source)) {
            Impersonation.impersonate(IOException::class.java) { Files.copy(source, output) }
        } else {
            Files.copy(source, output)
        }
    }

    /**
     * Loads the whole file into one array, so a file too large for an array fails with
     * OutOfMemoryError.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readAllBytes(path: Path): ByteArray {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.readAllBytes(path) }
        } else {
            Files.readAllBytes(path)
        }
    }

    /**
     * Decodes as UTF-8 and throws MalformedInputException on invalid bytes instead of replacing
     * them.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readString(path: Path): String {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.readString(path) }
        } else {
            Files.readString(path)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readString(path: Path, cs: Charset?): String {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.readString(path, cs) }
        } else {
            Files.readString(path, cs)
        }
    }

    /**
     * Strips the \n, \r and \r\n terminators, so "a\r\nb" yields ["a", "b"].
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readAllLines(path: Path, cs: Charset): List<String> {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.readAllLines(path, cs) }
        } else {
            Files.readAllLines(path, cs)
        }
    }

    /**
     * Decodes as UTF-8.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readAllLines(path: Path): List<String> {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.readAllLines(path) }
        } else {
            Files.readAllLines(path)
        }
    }

    /**
     * With no options, the file is created or truncated before the bytes are written.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun write(path: Path, bytes: ByteArray, vararg options: OpenOption?): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.write(path, bytes, *options) }
        } else {
            Files.write(path, bytes, *options)
        }
    }

    /**
     * Each element is followed by the platform line separator, so two lines written on Windows
     * each end with \r\n.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun write(path: Path, lines: Iterable<CharSequence>, cs: Charset?, vararg options: OpenOption?): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.write(path, lines, cs, *options) }
        } else {
            Files.write(path, lines, cs, *options)
        }
    }

    /**
     * Encodes as UTF-8 and writes the platform line separator after each element.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun write(path: Path, lines: Iterable<CharSequence>, vararg options: OpenOption?): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.write(path, lines, *options) }
        } else {
            Files.write(path, lines, *options)
        }
    }

    /**
     * Encodes as UTF-8 and uses the same default options as write.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeString(path: Path, csq: CharSequence?, vararg options: OpenOption): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.writeString(path, csq, *options) }
        } else {
            Files.writeString(path, csq, *options)
        }
    }

    /**
     * Characters that cs cannot map cause an exception rather than being replaced.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeString(path: Path, csq: CharSequence?, cs: Charset?, vararg options: OpenOption): Path {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.writeString(path, csq, cs, *options) }
        } else {
            Files.writeString(path, csq, cs, *options)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun list(dir: Path): Stream<Path> {
        // The stream is filled lazily and is not recursive. Only the directory open happens in the
        // block, entries are read as the stream is consumed, and the stream must be closed to
        // release the handle.
        return if (isWindowsRootInstallAndRequiresImpersonation(dir)) {
            Impersonation.impersonate(IOException::class.java) { Files.list(dir) }
        } else {
            Files.list(dir)
        }
    }

    /**
     * The traversal is depth-first and lazy, so descent into subdirectories happens while the
     * caller consumes the stream, outside the block. maxDepth 0 yields only start.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun walk(start: Path, maxDepth: Int, vararg options: FileVisitOption?): Stream<Path> {
        return if (isWindowsRootInstallAndRequiresImpersonation(start)) {
            Impersonation.impersonate(IOException::class.java) { Files.walk(start, maxDepth, *options) }
        } else {
            Files.walk(start, maxDepth, *options)
        }
    }

    /**
     * Walks the full depth without following links unless FOLLOW_LINKS is passed.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun walk(start: Path, vararg options: FileVisitOption?): Stream<Path> {
        return if (isWindowsRootInstallAndRequiresImpersonation(start)) {
            Impersonation.impersonate(IOException::class.java) { Files.walk(start, *options) }
        } else {
            Files.walk(start, *options)
        }
    }

    /**
     * matcher receives each path together with the attributes already read during the walk.
     * Evaluation is lazy, as with walk.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun find(
        start: Path,
        maxDepth: Int,
        matcher: BiPredicate<Path, BasicFileAttributes>?,
        vararg options: FileVisitOption?
    ): Stream<Path> {
        return if (isWindowsRootInstallAndRequiresImpersonation(start)) {
            Impersonation.impersonate(IOException::class.java) { Files.find(start, maxDepth, matcher, *options) }
        } else {
            Files.find(start, maxDepth, matcher, *options)
        }
    }

    /**
     * Lines are read lazily, so the file contents are read after this returns. Close the stream to
     * release the file.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun lines(path: Path, cs: Charset): Stream<String> {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.lines(path, cs) }
        } else {
            Files.lines(path, cs)
        }
    }

    /**
     * Decodes as UTF-8.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun lines(path: Path): Stream<String> {
        return if (isWindowsRootInstallAndRequiresImpersonation(path)) {
            Impersonation.impersonate(IOException::class.java) { Files.lines(path) }
        } else {
            Files.lines(path)
        }
    }
}
