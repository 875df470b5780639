/*
 * Stand-in for the Windows impersonation library cpnative64 that ImpersonationLibrary loads
 * through JNA. These Linux machines have no Windows thread tokens, so there is nothing to
 * switch: both calls report success (C int 1, as JNA maps a Java boolean).
 */
int EnableImpersonationInCurrentThread(void) { return 1; }

int DisableImpersonationInCurrentThread(void) { return 1; }
