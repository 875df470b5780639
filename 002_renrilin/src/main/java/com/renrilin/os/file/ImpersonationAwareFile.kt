/*
 * Wraps java.io.File so that its overridden queries and changes of the file system (existence,
 * size, times, permissions, listing, creating, deleting, renaming and space) run inside
 * Impersonation.impersonate, while path-only operations stay inherited. Methods that hand back
 * other File objects, such as the parent, the absolute and canonical forms and listings, rewrap
 * them, so code that walks on from one of these objects keeps going through these overrides.
 * deleteOnExit is the one override that touches nothing and throws instead.
 */
package com.renrilin.os.file

import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter
import java.io.IOException
import java.net.URI

class ImpersonationAwareFile : File {
    constructor(pathname: String) : super(pathname)
    constructor(parent: String, child: String) : super(parent, child)
    constructor(parent: File, child: String) : super(parent, child)
    constructor(uri: URI) : super(uri)
    /**
     * Stores the absolute form of the given file's path, so a relative File such as "logs" becomes
     * the working directory joined with "logs". getParentFile, getAbsoluteFile, getCanonicalFile
     * and the private listing helper all build their results through this constructor.
     */
    constructor(path: File) : super(path.absolutePath)

    /**
     * Stays null when the path has no parent, as File does; otherwise the parent is rewrapped so
     * calls on it also go through these overrides.
     */
    override fun getParentFile(): ImpersonationAwareFile? {
        return super.getParentFile()?.let { ImpersonationAwareFile(it) }
    }

    override fun getAbsoluteFile(): ImpersonationAwareFile {
        return ImpersonationAwareFile(super.getAbsoluteFile())
    }

    @Throws(IOException::class)
    override fun getCanonicalFile(): ImpersonationAwareFile {
        return ImpersonationAwareFile(super.getCanonicalFile())
    }

    /**
     * Each override of this kind runs the inherited call inside Impersonation.impersonate and
     * returns its result as is, so File's usual false or 0L for a missing or unreadable file
     * reaches the caller unchanged.
     */
    override fun canRead(): Boolean {
        return Impersonation.impersonate { super.canRead() }
    }

    override fun canWrite(): Boolean {
        return Impersonation.impersonate { super.canWrite() }
    }

    override fun exists(): Boolean {
        return Impersonation.impersonate { super.exists() }
    }

    override fun isDirectory(): Boolean {
        return Impersonation.impersonate { super.isDirectory() }
    }

    override fun isFile(): Boolean {
        return Impersonation.impersonate { super.isFile() }
    }

    override fun isHidden(): Boolean {
        return Impersonation.impersonate { super.isHidden() }
    }

    override fun lastModified(): Long {
        return Impersonation.impersonate { super.lastModified() }
    }

    override fun length(): Long {
        return Impersonation.impersonate { super.length() }
    }

    @Throws(IOException::class)
    override fun createNewFile(): Boolean {
        // This is the only override that declares IOException, and it passes
        // IOException::class.java to the impersonate overload that takes an exception class
        // alongside the block.
        return Impersonation.impersonate(IOException::class.java) { super.createNewFile() }
    }

    override fun delete(): Boolean {
        return Impersonation.impersonate { super.delete() }
    }

    /**
     * Any caller that registers a wrapper for deletion at exit gets a RuntimeException at that
     * call rather than a silent no-op.
     */
    override fun deleteOnExit() {
        // We do not support this.
        throw RuntimeException("Not Implemented")
    }

    override fun list(): Array<String>? {
        return Impersonation.impersonate { super.list() }
    }

    override fun list(filter: FilenameFilter?): Array<String>? {
        return Impersonation.impersonate { super.list(filter) }
    }

    /**
     * The three listing variants share the private helper below. Filters run inside File's own
     * listing and see plain File entries, which are wrapped only afterwards.
     */
    override fun listFiles(): Array<ImpersonationAwareFile>? {
        return Impersonation.impersonate { listFiles(super.listFiles()) }
    }

    override fun listFiles(filter: FilenameFilter?): Array<ImpersonationAwareFile>? {
        return Impersonation.impersonate { listFiles(super.listFiles(filter)) }
    }

    override fun listFiles(filter: FileFilter?): Array<ImpersonationAwareFile>? {
        return Impersonation.impersonate { listFiles(super.listFiles(filter)) }
    }

    /**
     * A null array, which File returns when the path is not a directory or cannot be read, stays
     * null. Otherwise each entry is rewrapped at the same index, so listing a relative "logs" that
     * holds "a.txt" yields the absolute path of logs\a.txt.
     */
    private fun listFiles(files: Array<File>?): Array<ImpersonationAwareFile>? {
        if (files == null) {
            return null
        }
        return Array(files.size) { i -> ImpersonationAwareFile(files[i]) }
    }

    override fun mkdir(): Boolean {
        return Impersonation.impersonate { super.mkdir() }
    }

    override fun mkdirs(): Boolean {
        return Impersonation.impersonate { super.mkdirs() }
    }

    override fun renameTo(destination: File): Boolean {
        return Impersonation.impersonate { super.renameTo(destination) }
    }

    override fun setLastModified(time: Long): Boolean {
        return Impersonation.impersonate { super.setLastModified(time) }
    }

    override fun setReadOnly(): Boolean {
        return Impersonation.impersonate { super.setReadOnly() }
    }

    override fun setWritable(writable: Boolean, ownerOnly: Boolean): Boolean {
        return Impersonation.impersonate { super.setWritable(writable, ownerOnly) }
    }

    override fun setWritable(writable: Boolean): Boolean {
        return Impersonation.impersonate { super.setWritable(writable) }
    }

    override fun setReadable(readable: Boolean, ownerOnly: Boolean): Boolean {
        return Impersonation.impersonate { super.setReadable(readable, ownerOnly) }
    }

    override fun setReadable(readable: Boolean): Boolean {
        return Impersonation.impersonate { super.setReadable(readable) }
    }

    override fun setExecutable(executable: Boolean, ownerOnly: Boolean): Boolean {
        return Impersonation.impersonate { super.setExecutable(executable, ownerOnly) }
    }

    override fun setExecutable(executable: Boolean): Boolean {
        return Impersonation.impersonate { super.setExecutable(executable) }
    }

    override fun canExecute(): Boolean {
        return Impersonation.impersonate { super.canExecute() }
    }

    override fun getTotalSpace(): Long {
        return Impersonation.impersonate { super.getTotalSpace() }
    }

    override fun getFreeSpace(): Long {
        return Impersonation.impersonate { super.getFreeSpace() }
    }

    override fun getUsableSpace(): Long {
        return Impersonation.impersonate { super.getUsableSpace() }
    }
}
