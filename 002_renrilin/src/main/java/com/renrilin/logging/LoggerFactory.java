/*
 * Creates prefixed Logger wrappers over SLF4J loggers named after the given class; the
 * one-argument form uses an empty prefix.
 */
package com.renrilin.logging;

public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz, "");
    }

    /**
     * @param prefix written before each message, e.g. "FSEvents::"
     */
    public static Logger getLogger(Class<?> clazz, String prefix) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz), prefix);
    }
}
