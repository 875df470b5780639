/*
 * Declares the native watcher's life cycle: create it for paths with a callback and a latency, add
 * or remove paths, start it, set its log level, invalidate it, and free each event batch the
 * callback receives. INSTANCE loads cpnative when the interface is first initialized, so that
 * fails where the library cannot be found.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * JNA binding of the native file watcher in cpnative, built on macOS FSEvents.
 */
public interface FSEventsLib extends Library {
    FSEventsLib INSTANCE = Native.load("cpnative", FSEventsLib.class);

    /**
     * Opaque handle of a native file watcher.
     */
    class C42FileWatcher extends PointerType {
    }

    /**
     * Receives an array of numEvents pointers to event structs, which the receiver frees with
     * {@link #c42_free_file_watcher_events(Pointer, long)}.
     */
    interface c42_file_watcher_callback extends Callback {
        /**
         * The events array stays readable only until it is freed, so everything needed must be
         * copied out first.
         */
        void invoke(Pointer events, long numEvents);
    }

    /**
     * numPaths gives the number of entries to read from paths.
     */
    C42FileWatcher c42_live_file_watcher_create(c42_file_watcher_callback callback, String[] paths, int numPaths,
                                                double latency);

    void c42_file_watcher_add_paths(C42FileWatcher watcher, String[] paths, int numPaths);

    void c42_file_watcher_remove_paths(C42FileWatcher watcher, String[] paths, int numPaths);

    void c42_file_watcher_start_watching(C42FileWatcher watcher);

    void c42_file_watcher_set_log_level(C42FileWatcher watcher, int logLevel);

    void c42_file_watcher_invalidate(C42FileWatcher watcher);

    /**
     * Takes the same pointer and count the callback received.
     */
    void c42_free_file_watcher_events(Pointer events, long numEvents);
}
