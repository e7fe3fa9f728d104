/*
 * Carries data and purpose strings of an invoke call. Both are required, and each getter throws
 * UninitializedPropertyAccessException until its setter has run.
 */
package com.evvanex.vpn;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class StorageArgs {
    private String data;
    private String purpose;

    public final String getData() {
        String value = this.data;
        if (value != null) {
            return value;
        }
        Intrinsics.throwUninitializedPropertyAccessException("data");
        throw null;
    }

    public final String getPurpose() {
        String value = this.purpose;
        if (value != null) {
            return value;
        }
        Intrinsics.throwUninitializedPropertyAccessException("purpose");
        throw null;
    }

    /**
     * The setters reject null, so once a field is set it stays non-null.
     */
    public final void setData(String data) {
        Intrinsics.checkNotNullParameter(data, "<set-?>");
        this.data = data;
    }

    public final void setPurpose(String purpose) {
        Intrinsics.checkNotNullParameter(purpose, "<set-?>");
        this.purpose = purpose;
    }
}
