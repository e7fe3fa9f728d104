package com.evvanex.vpn;

import checks.Preconditions;

import app.tauri.annotation.InvokeArg;

/**
 * Invoke arguments. getConfig() throws instead of returning null when unset, and setConfig rejects
 * null.
 */
@InvokeArg
public final class StartArgs {
    private String config;

    public final String getConfig() {
        String value = this.config;
        if (value != null) {
            return value;
        }
        Preconditions.throwUninitialized("config");
        throw null;
    }

    public final void setConfig(String config) {
        Preconditions.checkParameterNotNull("<set-?>", config);
        this.config = config;
    }
}
