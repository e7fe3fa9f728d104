package com.evvanex.vpn;

import checks.Preconditions;

import app.tauri.annotation.InvokeArg;

/**
 * Invoke arguments. Both getters throw when their field was never set, so neither returns null.
 * Both setters reject null.
 */
@InvokeArg
public final class StorageArgs {
    private String data;
    private String purpose;

    public final String getData() {
        String value = this.data;
        if (value != null) {
            return value;
        }
        Preconditions.throwUninitialized("data");
        throw null;
    }

    public final String getPurpose() {
        String value = this.purpose;
        if (value != null) {
            return value;
        }
        Preconditions.throwUninitialized("purpose");
        throw null;
    }

    public final void setData(String data) {
        Preconditions.checkParameterNotNull("<set-?>", data);
        this.data = data;
    }

    public final void setPurpose(String purpose) {
        Preconditions.checkParameterNotNull("<set-?>", purpose);
        this.purpose = purpose;
    }
}
