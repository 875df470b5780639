package com.renrilin.os.win.io

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * JNA binds each method to the same-named export of cpnative64.
 */
interface ImpersonationLibrary : Library {
    companion object {
        @JvmStatic
        var INSTANCE: ImpersonationLibrary = Native.load("cpnative64", ImpersonationLibrary::class.java)
    }

    fun EnableImpersonationInCurrentThread(): Boolean
    fun DisableImpersonationInCurrentThread(): Boolean
}
