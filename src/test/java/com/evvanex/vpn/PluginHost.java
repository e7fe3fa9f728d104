/*
 * Every command goes through call, which runs the public @Command method found by reflection and
 * answers a consent dialog if one was started. call then waits for the answer, hands queued
 * service intents to the one live service and waits for its executor. service stays null until the
 * first intent and again after destroy, while lastStartId is never reset.
 */
package com.evvanex.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.VpnService;

import app.tauri.annotation.Command;
import app.tauri.plugin.Invoke;

import devicestubs.AndroidKeyStoreProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Plays Tauri and Android for the plug-in under Robolectric: creates the Activity and the plug-in,
 * calls commands by name, answers the VPN consent dialog, and delivers every started-service
 * intent to one EvvanexVpnService with rising start ids.
 */
final class PluginHost {
    /**
     * JSON arguments whose config is a one-proxy YAML naming hk-01, the tag the delay tests
     * measure.
     */
    static final String CONFIG = "{\"config\":\"proxies:\\n  - {name: hk-01, type: direct}\\n\"}";

    final Activity activity;
    final EvvanexVpnPlugin plugin;
    EvvanexVpnService service;
    private boolean grantConsent;
    private int lastStartId;

    PluginHost() {
        // Registered before any command runs, so the encryption code finds a keystore provider.
        AndroidKeyStoreProvider.register();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new EvvanexVpnPlugin(activity);
        setConsent("given");
    }

    /** "given": no dialog; "granted" or "denied": the dialog shows and is answered so. */
    void setConsent(String answer) {
        // Only "granted" answers the dialog with OK; "denied" and any other text except "given"
        // answer it as cancelled.
        grantConsent = answer.equals("granted");
        // A null prepare result means consent was already given; an Intent makes prepare report
        // that the dialog must be shown.
        ShadowVpnService.setPrepareResult(answer.equals("given") ? null : new Intent(VpnService.SERVICE_INTERFACE));
    }

    /** Calls the @Command method named command and waits for its answer and the service's work. */
    Invoke call(String command, String args) throws Exception {
        // getMethod finds only public methods taking exactly one Invoke and throws
        // NoSuchMethodException for any other name.
        Method method = EvvanexVpnPlugin.class.getMethod(command, Invoke.class);
        if (!method.isAnnotationPresent(Command.class)) {
            throw new IllegalArgumentException(command + " is not a command");
        }
        Invoke invoke = new Invoke(args);
        method.invoke(plugin, invoke);
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        if (dialog != null) {
            if (grantConsent) {
                // Cleared before the result arrives, so later prepare calls report consent as
                // given, as after a real grant.
                ShadowVpnService.setPrepareResult(null);
            }
            plugin.onActivityResult(dialog.requestCode, grantConsent ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        }
        if (!invoke.await(20000)) {
            throw new IllegalStateException(command + " got no answer");
        }
        deliverServiceIntents();
        return invoke;
    }

    /** Delivers every intent started for the service, then waits for its worker. */
    void deliverServiceIntents() throws Exception {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(EvvanexVpnService.class).create().get();
            }
            // Start ids keep rising across destroyed services: after intents 1 to 3 and a destroy,
            // the next service gets 4 first.
            service.onStartCommand(intent, 0, ++lastStartId);
        }
        awaitService();
    }

    /** Android withdraws the VPN consent. */
    void revoke() throws Exception {
        service.onRevoke();
        awaitService();
    }

    /** Android destroys the service; a later intent creates a new one. */
    void destroy() throws Exception {
        service.onDestroy();
        service.executor.awaitTermination(20, TimeUnit.SECONDS);
        service = null;
    }

    void awaitService() throws Exception {
        if (service != null) {
            // Blocks until an empty task, submitted now, has run on the service's executor.
            service.executor.submit(() -> { }).get();
        }
    }

    String notificationText() {
        Notification notification = service == null ? null : shadowOf(service).getLastForegroundNotification();
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    File runtimeFile(String name) {
        // An empty name gives the vpn directory itself, which the tests create with mkdirs.
        return new File(activity.getFilesDir(), "vpn/" + name);
    }
}
