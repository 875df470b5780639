/*
 * Declares an empty public interface with no methods.
 */
package com.renrilin.ssl;

public interface ITrustManagerProvider {
}
