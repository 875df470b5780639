/*
 * A single call, initializeLogger, sets this routing up; nothing here undoes it.
 */
package com.renrilin.os;

/**
 * Routes a native library's log lines into this program's log.
 */
public interface INativeLogger {

    void initializeLogger();
}
