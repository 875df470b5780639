/*
 * Loads macOS CoreFoundation through JNA once, as INSTANCE, exposing only CFRelease to free
 * objects by pointer.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface CoreFoundationLibrary extends Library {
    CoreFoundationLibrary INSTANCE = Native.load("CoreFoundation", CoreFoundationLibrary.class);

    void CFRelease(Pointer cf);
}
