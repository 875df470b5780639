/*
 * Runs on Linux and expects the effective maximum path length to be 4096.
 */
package com.renrilin.os.win;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WindowsPathCapabilitiesTest {

    @Test
    void linuxHasItsOwnPathLimit() {
        assertEquals(4096, WindowsPathCapabilities.getEffectiveMaxPathLength());
    }
}
