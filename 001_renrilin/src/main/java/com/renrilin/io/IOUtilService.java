/*
 * Declares an empty public class with no state or behaviour.
 */
package com.renrilin.io;

public class IOUtilService {
}
