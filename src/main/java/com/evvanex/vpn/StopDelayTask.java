/*
 * Stops the delay-test core off the calling thread and resolves {"success": true}. Any exception,
 * including a failure to load the library, rejects with its message, or with a fixed text when it
 * has none.
 */
package com.evvanex.vpn;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

/** Stops the delay-test core on the plug-in's pool. */
public final class StopDelayTask implements Runnable {
    public final EvvanexVpnPlugin plugin;
    public final Invoke invoke;

    public StopDelayTask(EvvanexVpnPlugin plugin, Invoke invoke) {
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        try {
            // After this, measureDelay is expected to reject with "delay test core is not
            // running".
            plugin.getLibraryLoader().getValue().EvvanexStopDelay();
            JSObject result = new JSObject();
            result.put("success", true);
            invoke.resolve(result);
        } catch (Exception error) {
            String message = error.getMessage();
            invoke.reject(message == null ? "Unable to stop delay test core" : message);
        }
    }
}
