/*
 * Stand-in for libc++_shared.so, the NDK's shared C++ runtime that UhidNative loads (System.load) from the native
 * library directory before libarctrl_gamepad.so. The C stand-ins need no C++ runtime, so this library is empty.
 */
