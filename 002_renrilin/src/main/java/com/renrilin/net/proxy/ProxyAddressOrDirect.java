/*
 * Declares an empty public class with no fields or methods.
 */
package com.renrilin.net.proxy;

public class ProxyAddressOrDirect {
}
