/*
 * Maps the native functions of the same names through JNA: strings are passed as C strings and
 * Pointer results are raw native addresses.
 */
package com.evvanex.vpn;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

public interface MihomoLibrary extends Library {
    void EvvanexFree(Pointer pointer);

    void EvvanexStop();

    void EvvanexStopDelay();

    Pointer EvvanexStart(String config, String homeDirectory, int fd, ProtectCallback protectCallback);

    Pointer EvvanexMeasureDelay(String tag, String url, int timeoutMs);

    Pointer EvvanexStartDelay(String config, String homeDirectory);
}
