/*
 * Calls each plug-in command through PluginHost as Tauri would and checks what the Invoke carries
 * back. The checks cover the status object, error texts, the clipboard, the encrypted runtime file
 * and sealed storage data, and the delay-test core answering against a local HTTP server.
 */
package com.evvanex.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import app.tauri.plugin.Invoke;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vpn.runtime.LocalDataCrypto;

/** The plug-in's commands, called through an Invoke as Tauri calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginCommandsTest {
    private final PluginHost host = new PluginHost();

    /**
     * optBoolean turns a missing key into false, and optString with a null fallback turns a
     * missing message into null, so passing null asserts the status has no message.
     */
    private static void assertStatus(Invoke invoke, boolean active, boolean running, String message) {
        JSONObject status = invoke.getResult();
        assertEquals(active, status.optBoolean("active"));
        assertEquals(running, status.optBoolean("running"));
        assertEquals(message, status.optString("message", null));
    }

    @Test
    public void startWritesEncryptedConfigAndStartsService() throws Exception {
        // start answers while the service is still connecting, so running is false here. host.call
        // then delivers the queued intent, which is why status sees running true.
        assertStatus(host.call("start", PluginHost.CONFIG), true, false, "正在连接");
        byte[] stored = Files.readAllBytes(host.runtimeFile("runtime.enc").toPath());
        // ISO-8859-1 maps every byte to one char without decode errors, so the search checks that
        // the proxy name is not stored in clear.
        assertFalse(new String(stored, "ISO-8859-1").contains("hk-01"));
        // The JSON escapes in CONFIG decode to real newlines, so the decrypted bytes match this
        // YAML text.
        assertArrayEquals("proxies:\n  - {name: hk-01, type: direct}\n".getBytes("UTF-8"),
            LocalDataCrypto.decrypt(stored, "vpn-runtime"));
        assertStatus(host.call("status", null), true, true, null);
    }

    @Test
    public void startAsksForConsent() throws Exception {
        // With a denied dialog the command is rejected and no service intent is queued, so the
        // host never creates a service.
        host.setConsent("denied");
        assertEquals("VPN permission was denied", host.call("start", PluginHost.CONFIG).getError());
        assertNull(host.service);
        host.setConsent("granted");
        assertStatus(host.call("start", PluginHost.CONFIG), true, false, "正在连接");
        assertTrue(EvvanexVpnService.running);
    }

    @Test
    public void stopStopsServiceAndDeletesRuntimeFiles() throws Exception {
        host.call("start", PluginHost.CONFIG);
        // stop answers while the tunnel is still going down. The delivered stop then leaves both
        // flags false and no foreground notification.
        assertStatus(host.call("stop", null), true, false, "正在断开");
        assertStatus(host.call("status", null), false, false, null);
        assertFalse(host.runtimeFile("runtime.enc").exists());
        assertNull(host.notificationText());
    }

    @Test
    public void statusReportsServiceFlags() throws Exception {
        // No service runs here, so status reads the static flags alone and passes errorMessage
        // through as the message.
        EvvanexVpnService.connecting = false;
        EvvanexVpnService.running = false;
        EvvanexVpnService.errorMessage = "VPN 启动失败";
        assertStatus(host.call("status", null), false, false, "VPN 启动失败");
    }

    @Test
    public void copyTextFillsClipboard() throws Exception {
        assertTrue(host.call("copyText", "{\"text\":\"节点 hk-01\"}").getResult().getBoolean("success"));
        ClipboardManager clipboard = host.activity.getSystemService(ClipboardManager.class);
        assertEquals("节点 hk-01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void storageRoundTripsUnderItsPurposeOnly() throws Exception {
        String sealed = host.call("encryptStorage", "{\"data\":\"c2VjcmV0\",\"purpose\":\"settings\"}")
            .getResult().getString("data");
        String opened = host.call("decryptStorage", "{\"data\":\"" + sealed + "\",\"purpose\":\"settings\"}")
            .getResult().getString("data");
        assertEquals("c2VjcmV0", opened);
        // Sealed data opened under another purpose gives no result.
        assertNull(host.call("decryptStorage", "{\"data\":\"" + sealed + "\",\"purpose\":\"profiles\"}").getResult());
    }

    @Test
    public void missingArgumentRejectsWithItsName() throws Exception {
        // The text is Kotlin's lateinit error, thrown because the parsed arguments never set
        // purpose.
        assertEquals("lateinit property purpose has not been initialized",
            host.call("encryptStorage", "{\"data\":\"c2VjcmV0\"}").getError());
    }

    @Test
    public void delayTestMeasuresStopsAndRejects() throws Exception {
        // Port 0 lets the system pick a free loopback port, and backlog 0 takes the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A 204 status with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            assertEquals("Delay test configuration is empty", host.call("startDelay", "{\"config\":\" \"}").getError());
            assertTrue(host.call("startDelay", PluginHost.CONFIG).getResult().getBoolean("success"));
            String measure = "{\"tag\":\"%s\",\"url\":\"" + url + "\",\"timeoutMs\":3000}";
            assertTrue(host.call("measureDelay", String.format(measure, "hk-01")).getResult().getLong("delay") >= 0);
            // An unknown tag is rejected with the core's own error text.
            assertEquals("proxy not found: jp-02", host.call("measureDelay", String.format(measure, "jp-02")).getError());
            assertTrue(host.call("stopDelay", null).getResult().getBoolean("success"));
            assertEquals("delay test core is not running",
                host.call("measureDelay", String.format(measure, "hk-01")).getError());
        } finally {
            // Runs even when an assertion fails, so the port is released; 0 means no wait for open
            // exchanges.
            server.stop(0);
        }
    }
}
