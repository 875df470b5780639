/*
 * Checked exception that carries a message and a cause, and nothing else.
 */
package com.renrilin.exception;

public class DebugException extends Exception {

    public DebugException(String message, Throwable cause) {
        super(message, cause);
    }
}
