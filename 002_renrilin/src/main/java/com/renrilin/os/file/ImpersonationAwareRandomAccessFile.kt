/*
 * Wraps RandomAccessFile so that opening the file and each listed read, write, positioning, length
 * and close call run inside Impersonation.impersonate. Both constructors are private, which routes
 * every instance through a create function so the open happens within impersonate. Reads and
 * writes move the same file pointer that getFilePointer reports and seek sets. Every override
 * passes IOException as the checked class.
 */
package com.renrilin.os.file

import com.renrilin.os.file.Impersonation.impersonate
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Facade for `java.io.RandomAccessFile` which wraps all calls with `Impersonation.impersonate`.
 */
class ImpersonationAwareRandomAccessFile : RandomAccessFile {
    /**
     * mode is handed unchanged to RandomAccessFile, which accepts "r", "rw", "rws" or "rwd"; with
     * "r", a missing file makes create throw FileNotFoundException.
     */
    private constructor(name: String, mode: String) : super(name, mode)
    private constructor(file: File, mode: String) : super(file, mode)

    companion object {
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun create(name: String, mode: String): ImpersonationAwareRandomAccessFile {
            return impersonate(FileNotFoundException::class.java) { ImpersonationAwareRandomAccessFile(name, mode) }
        }

        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun create(file: File, mode: String): ImpersonationAwareRandomAccessFile {
            return impersonate(FileNotFoundException::class.java) { ImpersonationAwareRandomAccessFile(file, mode) }
        }
    }

    @Throws(IOException::class)
    override fun read(): Int {
        // Reads at the file pointer and advances it by one; returns -1 at end of file.
        return impersonate(IOException::class.java) { super.read() }
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return impersonate(IOException::class.java) { super.read(b, off, len) }
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray): Int {
        return impersonate(IOException::class.java) { super.read(b) }
    }

    @Throws(IOException::class)
    override fun skipBytes(n: Int): Int {
        // Can skip fewer than n bytes, for example at end of file, and returns the count actually
        // skipped; an n of zero or less skips nothing.
        return impersonate(IOException::class.java) { super.skipBytes(n) }
    }

    @Throws(IOException::class)
    override fun write(b: Int) {
        impersonate(IOException::class.java) { super.write(b) }
    }

    @Throws(IOException::class)
    override fun write(b: ByteArray) {
        impersonate(IOException::class.java) { super.write(b) }
    }

    @Throws(IOException::class)
    override fun write(b: ByteArray, off: Int, len: Int) {
        impersonate(IOException::class.java) { super.write(b, off, len) }
    }

    @Throws(IOException::class)
    override fun getFilePointer(): Long {
        return impersonate(IOException::class.java) { super.getFilePointer() }
    }

    @Throws(IOException::class)
    override fun seek(pos: Long) {
        // pos may lie past the end of file, and the length changes only when a write happens
        // there; a negative pos throws IOException.
        impersonate(IOException::class.java) { super.seek(pos) }
    }

    @Throws(IOException::class)
    override fun length(): Long {
        return impersonate(IOException::class.java) { super.length() }
    }

    @Throws(IOException::class)
    override fun setLength(newLength: Long) {
        // Shrinking truncates the file and moves a file pointer that lies beyond newLength back to
        // newLength; growing leaves the contents of the added bytes undefined.
        impersonate(IOException::class.java) { super.setLength(newLength) }
    }

    @Throws(IOException::class)
    override fun close() {
        impersonate(IOException::class.java) { super.close() }
    }
}
