/*
 * Wraps FileOutputStream so that opening the target and each write and close call run inside
 * Impersonation.impersonate. The private constructors mirror the superclass ones, so every stream
 * is made by a create function that opens the file within impersonate. Writes return nothing, so
 * each override calls impersonate only for its effect and passes IOException as the checked class.
 */
package com.renrilin.os.file

import com.renrilin.os.file.Impersonation.impersonate
import java.io.File
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * Facade for `java.io.FileOutputStream` which wraps all calls with `Impersonation.impersonate`.
 */
class ImpersonationAwareFileOutputStream : FileOutputStream {
    private constructor(name: String) : super(name)
    /**
     * With append true, bytes go to the end of an existing file; with false, the file is truncated
     * when it is opened.
     */
    private constructor(name: String, append: Boolean) : super(name, append)
    private constructor(file: File) : super(file)
    private constructor(file: File, append: Boolean) : super(file, append)
    private constructor(fdObj: FileDescriptor) : super(fdObj)

    companion object {
        // Each create matches one private constructor and passes FileNotFoundException, the
        // checked exception that opening can throw.
        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun create(name: String): ImpersonationAwareFileOutputStream {
            return impersonate(FileNotFoundException::class.java) { ImpersonationAwareFileOutputStream(name) }
        }

        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun create(name: String, append: Boolean): ImpersonationAwareFileOutputStream {
            return impersonate(FileNotFoundException::class.java) { ImpersonationAwareFileOutputStream(name, append) }
        }

        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun create(file: File): ImpersonationAwareFileOutputStream {
            return impersonate(FileNotFoundException::class.java) { ImpersonationAwareFileOutputStream(file) }
        }

        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun create(file: File, append: Boolean): ImpersonationAwareFileOutputStream {
            return impersonate(FileNotFoundException::class.java) { ImpersonationAwareFileOutputStream(file, append) }
        }

        @JvmStatic
        fun create(fdObj: FileDescriptor): ImpersonationAwareFileOutputStream {
            // No exception class is passed, because wrapping an existing descriptor opens nothing.
            return impersonate { ImpersonationAwareFileOutputStream(fdObj) }
        }
    }

    @Throws(IOException::class)
    override fun write(b: Int) {
        // Only the low eight bits of b are written.
        impersonate(IOException::class.java) { super.write(b) }
    }

    @Throws(IOException::class)
    override fun write(b: ByteArray) {
        impersonate(IOException::class.java) { super.write(b) }
    }

    @Throws(IOException::class)
    override fun write(b: ByteArray, off: Int, len: Int) {
        // Writes len bytes starting at b[off]; bounds outside the array throw
        // IndexOutOfBoundsException from the superclass.
        impersonate(IOException::class.java) { super.write(b, off, len) }
    }

    @Throws(IOException::class)
    override fun close() {
        // Closing also runs inside impersonate, so the descriptor is released there.
        impersonate(IOException::class.java) { super.close() }
    }
}
