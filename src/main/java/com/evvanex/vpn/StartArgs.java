/*
 * Holds the required config string of an invoke call. getConfig throws
 * UninitializedPropertyAccessException until setConfig stores a non-null value.
 */
package com.evvanex.vpn;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class StartArgs {
    private String config;

    public final String getConfig() {
        String value = this.config;
        if (value != null) {
            return value;
        }
        Intrinsics.throwUninitializedPropertyAccessException("config");
        throw null;
    }

    public final void setConfig(String config) {
        Intrinsics.checkNotNullParameter(config, "<set-?>");
        this.config = config;
    }
}
