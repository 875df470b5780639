/*
 * Routes log lines from the native macOS library into the Java logger under the "NATIVE::" prefix.
 * initializeLogger registers the callback with native code, and each line it reports is logged at
 * the native level translated to a Java level.
 */
package com.renrilin.os.mac.logging;

import com.renrilin.jna.mac.MacLoggerLibrary;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.INativeLogger;
import com.renrilin.os.util.NativeLogLevelTranslator;

public class MacNativeLogger implements INativeLogger {
    
    private static final Logger log = LoggerFactory.getLogger(MacNativeLogger.class, "NATIVE::");
    /**
     * Kept in an instance field so the JNA callback object stays reachable while native code may
     * still call it.
     */
    private final MacLoggerLibrary.c42_log_line_callback callback = new MacLoggerLibrary.c42_log_line_callback() {
        
        @Override
        public void apply(String logMessage, int logLevel) {
            log.log(NativeLogLevelTranslator.levelForNativeLogLevel(logLevel), logMessage);
        }
    };

    @Override
    public void initializeLogger() {
        MacLoggerLibrary.INSTANCE.c42_initialize_logger(callback);
    }
}
