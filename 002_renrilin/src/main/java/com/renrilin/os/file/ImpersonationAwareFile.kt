package com.renrilin.os.file

import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter
import java.io.IOException
import java.net.URI

/**
 * Every filesystem query or change on this File runs inside Impersonation.impersonate. Every File
 * it returns is wrapped again, so a caller who walks to parents, children or canonical forms stays
 * impersonated.
 */
class ImpersonationAwareFile : File {
    constructor(pathname: String) : super(pathname)
    constructor(parent: String, child: String) : super(parent, child)
    constructor(parent: File, child: String) : super(parent, child)
    constructor(uri: URI) : super(uri)
    /**
     * This is built from the absolute path, so wrapping a relative File pins it to the working
     * directory at the time it is wrapped.
     */
    constructor(path: File) : super(path.absolutePath)

    /**
     * Wrapping the parent keeps upward navigation impersonated; null still means there is no
     * parent.
     */
    override fun getParentFile(): ImpersonationAwareFile? {
        return super.getParentFile()?.let { ImpersonationAwareFile(it) }
    }

    override fun getAbsoluteFile(): ImpersonationAwareFile {
        // The JDK call never returns null here, and the cast turns the safe-call result back into
        // a non-null type.
        return super.getAbsoluteFile()?.let { ImpersonationAwareFile(it) } as ImpersonationAwareFile
    }

    @Throws(IOException::class)
    override fun getCanonicalFile(): ImpersonationAwareFile {
        return super.getCanonicalFile()?.let { ImpersonationAwareFile(it) } as ImpersonationAwareFile
    }

    override fun canRead(): Boolean {
        return Impersonation.impersonate { super.canRead() } as Boolean
    }

    override fun canWrite(): Boolean {
        return Impersonation.impersonate { super.canWrite() } as Boolean
    }

    override fun exists(): Boolean {
        return Impersonation.impersonate { super.exists() } as Boolean
    }

    override fun isDirectory(): Boolean {
        return Impersonation.impersonate { super.isDirectory() } as Boolean
    }

    override fun isFile(): Boolean {
        return Impersonation.impersonate { super.isFile() } as Boolean
    }

    override fun isHidden(): Boolean {
        return Impersonation.impersonate { super.isHidden() } as Boolean
    }

    override fun lastModified(): Long {
        return Impersonation.impersonate { super.lastModified() } as Long
    }

    override fun length(): Long {
        return Impersonation.impersonate { super.length() } as Long
    }

    @Throws(IOException::class)
    override fun createNewFile(): Boolean {
        // createNewFile declares IOException, so its class is passed along with the block; the
        // other calls pass only the block.
        return Impersonation.impersonate(IOException::class.java) { super.createNewFile() } as Boolean
    }

    override fun delete(): Boolean {
        return Impersonation.impersonate { super.delete() } as Boolean
    }

    /**
     * This always throws, so a caller gets a RuntimeException and no removal at exit is
     * registered.
     */
    override fun deleteOnExit() {
        // We do not support this.
        throw RuntimeException("Not Implemented")
    }

    override fun list(): Array<String>? {
        return Impersonation.impersonate { super.list() } as Array<String>?
    }

    override fun list(filter: FilenameFilter?): Array<String>? {
        return Impersonation.impersonate { super.list(filter) } as Array<String>?
    }

    override fun listFiles(): Array<ImpersonationAwareFile>? {
        // The listing and the wrapping of each entry both run inside the same impersonated block.
        return Impersonation.impersonate { listFiles(super.listFiles()) } as Array<ImpersonationAwareFile>?
    }

    override fun listFiles(filter: FilenameFilter?): Array<ImpersonationAwareFile>? {
        return Impersonation.impersonate { listFiles(super.listFiles(filter)) } as Array<ImpersonationAwareFile>?
    }

    override fun listFiles(filter: FileFilter?): Array<ImpersonationAwareFile>? {
        return Impersonation.impersonate { listFiles(super.listFiles(filter)) } as Array<ImpersonationAwareFile>?
    }

    /**
     * A null listing passes through as null. Otherwise each entry becomes an
     * ImpersonationAwareFile in the same order, and an empty array stays empty.
     */
    private fun listFiles(files: Array<File>?): Array<ImpersonationAwareFile>? {
        if (files == null) {
            return null
        }
        val result = Array(files.size) { i -> ImpersonationAwareFile(files[i]) }
        return result
    }

    override fun mkdir(): Boolean {
        return Impersonation.impersonate { super.mkdir() } as Boolean
    }

    override fun mkdirs(): Boolean {
        return Impersonation.impersonate { super.mkdirs() } as Boolean
    }

    override fun renameTo(destination: File): Boolean {
        return Impersonation.impersonate { super.renameTo(destination) } as Boolean
    }

    override fun setLastModified(time: Long): Boolean {
        return Impersonation.impersonate { super.setLastModified(time) } as Boolean
    }

    override fun setReadOnly(): Boolean {
        return Impersonation.impersonate { super.setReadOnly() } as Boolean
    }

    override fun setWritable(writable: Boolean, ownerOnly: Boolean): Boolean {
        return Impersonation.impersonate { super.setWritable(writable, ownerOnly) } as Boolean
    }

    override fun setWritable(writable: Boolean): Boolean {
        return Impersonation.impersonate() { super.setWritable(writable) } as Boolean
    }

    override fun setReadable(readable: Boolean, ownerOnly: Boolean): Boolean {
        return Impersonation.impersonate { super.setReadable(readable, ownerOnly) } as Boolean
    }

    override fun setReadable(readable: Boolean): Boolean {
        return Impersonation.impersonate { super.setReadable(readable) } as Boolean
    }

    override fun setExecutable(executable: Boolean, ownerOnly: Boolean): Boolean {
        return Impersonation.impersonate { super.setExecutable(executable, ownerOnly) } as Boolean
    }

    override fun setExecutable(executable: Boolean): Boolean {
        return Impersonation.impersonate { super.setExecutable(executable) } as Boolean
    }

    override fun canExecute(): Boolean {
        return Impersonation.impersonate { super.canExecute() } as Boolean
    }

    override fun getTotalSpace(): Long {
        return Impersonation.impersonate { super.getTotalSpace() } as Long
    }

    override fun getFreeSpace(): Long {
        return Impersonation.impersonate { super.getFreeSpace() } as Long
    }

    override fun getUsableSpace(): Long {
        return Impersonation.impersonate { super.getUsableSpace() } as Long
    }
}
