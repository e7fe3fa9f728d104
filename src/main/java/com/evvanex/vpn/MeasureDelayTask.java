/*
 * Runs one delay measurement off the calling thread and answers the Tauri call. It gets the loaded
 * core library and asks it through JNA for a JSON answer. It copies that text out of native
 * memory, frees the buffer, then resolves {"delay": ms} or rejects with the core's error text. Any
 * exception on the way becomes a reject.
 */
package com.evvanex.vpn;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import com.sun.jna.Pointer;

import org.json.JSONObject;

/**
 * Measures one proxy's delay on the delay-test core. The core answers with a JSON object,
 * {"delay": ms} or {"error": text}, that has to be freed after it is read.
 */
public final class MeasureDelayTask implements Runnable {
    public final EvvanexVpnPlugin plugin;
    public final MeasureDelayArgs args;
    public final Invoke invoke;

    public MeasureDelayTask(EvvanexVpnPlugin plugin, MeasureDelayArgs args, Invoke invoke) {
        this.plugin = plugin;
        this.args = args;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        try {
            MihomoLibrary library = plugin.getLibraryLoader().getValue();
            Pointer answer = library.EvvanexMeasureDelay(args.getTag(), args.getUrl(),
                args.getTimeoutMs());
            // The text has to be copied out before EvvanexFree releases the buffer the pointer
            // refers to.
            String text = answer.getString(0L);
            library.EvvanexFree(answer);
            JSONObject result = new JSONObject(text);
            if (result.has("error")) {
                throw new IllegalStateException(result.getString("error"));
            }
            JSObject delay = new JSObject();
            delay.put("delay", result.getLong("delay"));
            invoke.resolve(delay);
        } catch (Exception error) {
            String message = error.getMessage();
            invoke.reject(message == null ? "Unable to measure delay" : message);
        }
    }
}
