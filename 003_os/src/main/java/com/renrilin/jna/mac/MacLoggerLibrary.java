/*
 * Once c42_initialize_logger registers a callback, cpnative calls apply with each log message and
 * its native level, which NativeLogLevelTranslator maps to a log Level.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * JNA binding of cpnative's logger, which hands each native log line to a callback.
 */
public interface MacLoggerLibrary extends Library {
    MacLoggerLibrary INSTANCE = Native.load("cpnative", MacLoggerLibrary.class);

    interface c42_log_line_callback extends Callback {
        void apply(String logMessage, int logLevel);
    }

    void c42_initialize_logger(c42_log_line_callback callback);
}
