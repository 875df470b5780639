/*
 * Declares an empty public class with no fields or methods.
 */
package com.renrilin.net.proxy.pac;

public class ProxyAutoConfigEvaluator {
}
