/*
 * Holds one required text argument for an invoke call. Reading text before it is set throws
 * UninitializedPropertyAccessException, and setting it to null is rejected.
 */
package com.evvanex.vpn;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class CopyTextArgs {
    private String text;

    public final String getText() {
        String value = this.text;
        if (value != null) {
            return value;
        }
        Intrinsics.throwUninitializedPropertyAccessException("text");
        throw null;
    }

    public final void setText(String text) {
        Intrinsics.checkNotNullParameter(text, "<set-?>");
        this.text = text;
    }
}
