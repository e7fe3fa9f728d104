package com.evvanex.vpn;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * JNA binds each method to the native symbol of the same name, so names must match exactly.
 */
public interface MihomoLibrary extends Library {
    void EvvanexFree(Pointer pointer);

    void EvvanexStop();

    void EvvanexStopDelay();

    Pointer EvvanexStart(String str, String str2, int fd, ProtectCallback protectCallback);

    Pointer EvvanexMeasureDelay(String str, String str2, int timeoutMs);

    Pointer EvvanexStartDelay(String str, String str2);
}
