/*
 * Carries the tag, url and timeout of an invoke call. tag and url must be set before they are
 * read, or their getters throw UninitializedPropertyAccessException, while the timeout has a
 * default.
 */
package com.evvanex.vpn;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class MeasureDelayArgs {
    private String tag;
    private String url;
    /**
     * 5000 ms is kept when the caller supplies no timeout. The setter stores any int without a
     * range check, including zero or negative values.
     */
    private int timeoutMs = 5000;

    public final String getTag() {
        String value = this.tag;
        if (value != null) {
            return value;
        }
        Intrinsics.throwUninitializedPropertyAccessException("tag");
        throw null;
    }

    public final int getTimeoutMs() {
        return this.timeoutMs;
    }

    public final String getUrl() {
        String value = this.url;
        if (value != null) {
            return value;
        }
        Intrinsics.throwUninitializedPropertyAccessException("url");
        throw null;
    }

    public final void setTag(String tag) {
        Intrinsics.checkNotNullParameter(tag, "<set-?>");
        this.tag = tag;
    }

    public final void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public final void setUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "<set-?>");
        this.url = url;
    }
}
