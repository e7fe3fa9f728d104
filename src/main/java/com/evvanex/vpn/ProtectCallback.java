/*
 * JNA callback that native code invokes with a descriptor, receiving an int.
 */
package com.evvanex.vpn;

import com.sun.jna.Callback;

public interface ProtectCallback extends Callback {
    int invoke(final int fd);
}
