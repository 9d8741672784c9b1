/*
 * Stand-in for libgnustl_shared.so, the Android NDK's shared GNU C++ runtime, which can't be had here.
 * NativeUtils loads it before libwellcrypto; wellcrypto is plain C and needs nothing from it, so it is empty.
 */
