/*
 * Instances come only from LoggerFactory, because the constructor is package-private; each keeps
 * its SLF4J delegate and prefix for life.
 */
package com.renrilin.logging;

import org.slf4j.event.Level;

/**
 * Thin wrapper over an SLF4J logger that puts an optional prefix before each message. Messages use
 * SLF4J's {} placeholders, and a trailing Throwable argument is logged as the exception.
 */
public class Logger {
    private final org.slf4j.Logger delegate;
    private final String prefix;

    Logger(org.slf4j.Logger delegate, String prefix) {
        this.delegate = delegate;
        this.prefix = prefix;
    }

    public boolean isTraceEnabled() {
        return delegate.isTraceEnabled();
    }

    public void trace(String message, Object... args) {
        // Prefix and message are joined before SLF4J substitutes arguments, so a prefix must not
        // itself contain {}.
        delegate.trace(prefix + message, args);
    }

    public void debug(String message, Object... args) {
        delegate.debug(prefix + message, args);
    }

    public void info(String message, Object... args) {
        delegate.info(prefix + message, args);
    }

    public void warn(String message, Object... args) {
        delegate.warn(prefix + message, args);
    }

    public void error(String message, Object... args) {
        delegate.error(prefix + message, args);
    }

    /**
     * The fluent atLevel call lets the level be chosen at run time; this form adds the prefix but
     * takes no arguments.
     */
    public void log(Level level, String message) {
        delegate.atLevel(level).log(prefix + message);
    }
}
