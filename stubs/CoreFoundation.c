/*
 * Stand-in for macOS CoreFoundation, which these Linux machines lack: only CFRelease, the call
 * FSEventsWatcherDriver.stop() makes through CoreFoundationLibrary. There is no reference-counted
 * CoreFoundation object here to release, so it does nothing.
 */
void CFRelease(const void *cf) { (void) cf; }
