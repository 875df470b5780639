/*
 * Wraps FileInputStream so that opening the file and each listed read, skip, availability and
 * close call run inside Impersonation.impersonate. All construction goes through the companion
 * create functions, because the superclass constructor opens the file and that step must also be
 * wrapped. Each override hands its superclass call to impersonate as a block, returns the block's
 * result unchanged and passes the checked exception class that the call can throw.
 */
package com.renrilin.os.file

import com.renrilin.os.file.Impersonation.impersonate
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Facade for `java.io.FileInputStream` which wraps all calls with `Impersonation.impersonate`.
 */
class ImpersonationAwareFileInputStream : FileInputStream {
    /**
     * Private, so the file is never opened outside impersonate; callers use create instead.
     */
    private constructor(name: String) : super(name)
    private constructor(file: File) : super(file)
    private constructor(fdObj: FileDescriptor) : super(fdObj)

    companion object {
        // JvmStatic lets Java code call create on the class itself, as it would call a
        // constructor.
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun create(name: String): ImpersonationAwareFileInputStream {
            return impersonate(FileNotFoundException::class.java) { ImpersonationAwareFileInputStream(name) }
        }

        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun create(file: File): ImpersonationAwareFileInputStream {
            return impersonate(FileNotFoundException::class.java) { ImpersonationAwareFileInputStream(file) }
        }

        // Wrapping a descriptor opens no path, so no FileNotFoundException can arise and
        // impersonate is called without an exception class.
        @JvmStatic
        fun create(fdObj: FileDescriptor): ImpersonationAwareFileInputStream {
            return impersonate { ImpersonationAwareFileInputStream(fdObj) }
        }
    }

    @Throws(IOException::class)
    override fun read(): Int {
        // Returns the byte as 0 to 255, or -1 at end of file.
        return impersonate(IOException::class.java) { super.read() }
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray): Int {
        return impersonate(IOException::class.java) { super.read(b) }
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return impersonate(IOException::class.java) { super.read(b, off, len) }
    }

    @Throws(IOException::class)
    override fun readAllBytes(): ByteArray {
        return impersonate(IOException::class.java) { super.readAllBytes() }
    }

    @Throws(IOException::class)
    override fun readNBytes(len: Int): ByteArray {
        return impersonate(IOException::class.java) { super.readNBytes(len) }
    }

    @Throws(IOException::class)
    override fun skip(n: Long): Long {
        return impersonate(IOException::class.java) { super.skip(n) }
    }

    @Throws(IOException::class)
    override fun available(): Int {
        return impersonate(IOException::class.java) { super.available() }
    }

    @Throws(IOException::class)
    override fun close() {
        // Releasing the descriptor also runs inside impersonate.
        impersonate(IOException::class.java) { super.close() }
    }
}
