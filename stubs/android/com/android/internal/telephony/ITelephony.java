package com.android.internal.telephony;

/**
 * Compile-only stand-in for the platform's hidden ITelephony, whose endCall() android-all 15 no
 * longer has. The build drops its class file: at run time the device's own class is reached by
 * reflection in PhoneStateListener, and only before Android P.
 */
public interface ITelephony {
    boolean endCall();
}
