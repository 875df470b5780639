/*
 * Operating system families onto which SystemProperties.getOs maps os.name.
 */
package com.renrilin.utils;

public enum Os {
    Windows,
    Macintosh,
    Linux,
    Other
}
