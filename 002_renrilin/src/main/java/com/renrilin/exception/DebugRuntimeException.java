/*
 * Unchecked exception that carries a message and, optionally, a cause, adding no other state.
 */
package com.renrilin.exception;

public class DebugRuntimeException extends RuntimeException {

    public DebugRuntimeException(String message) {
        super(message);
    }

    public DebugRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
