/*
 * Stateless static mapping from a cpnative level number to a log Level.
 */
package com.renrilin.os.util;

import org.slf4j.event.Level;

/**
 * Maps cpnative's log levels (FATAL 1, ERROR 3, WARN 7, NOTICE 15, INFO 31, DEBUG 63) to log
 * levels. A line may carry a level's single bit or its cumulative value, so the levels map by range.
 */
public class NativeLogLevelTranslator {

    public static Level levelForNativeLogLevel(int nativeLogLevel) {
        // Upper bounds pick the range: 1 to 3 give ERROR, which merges FATAL and ERROR; 4 to 7
        // give WARN; 8 to 31 give INFO, which covers NOTICE; anything above 31 gives DEBUG. Zero
        // and negative values also give ERROR.
        if (nativeLogLevel <= 3) {
            return Level.ERROR;
        } else if (nativeLogLevel <= 7) {
            return Level.WARN;
        } else if (nativeLogLevel <= 31) {
            return Level.INFO;
        }
        return Level.DEBUG;
    }
}
