/*
 * Checks the service end to end through PluginHost. A test sends a command or a started intent,
 * and the host delivers it and waits for the worker. The test then reads the static connecting,
 * running and errorMessage flags, the tun interface, the protect counter, the foreground
 * notification and the files under vpn/.
 */
package com.evvanex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.ParcelFileDescriptor;

import devicestubs.ShadowVpnServiceBuilder;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vpn.runtime.VpnProtectCallback;

/** The service, driven by the intents and calls Android would deliver. */
@RunWith(RobolectricTestRunner.class)
public class EvvanexVpnServiceTest {
    private final PluginHost host = new PluginHost();

    @Test
    public void startBuildsInterfaceAndStartsCoreWithProtect() throws Exception {
        host.call("start", PluginHost.CONFIG);
        // ShadowVpnServiceBuilder records the builder calls in order: one IPv4 and one IPv6
        // address, a default route per family, then one DNS server per family beside each address.
        assertEquals("address 198.18.0.1/30 address fdfe:dcba:9876::1/126 route 0.0.0.0/0 route ::/0"
            + " dns 198.18.0.2 dns fdfe:dcba:9876::2", ShadowVpnServiceBuilder.lastInterface);
        assertNotNull(host.service.tunInterface);
        // Exactly one protect call is counted during the start.
        assertEquals(1, host.service.protectCallCount.get());
        assertTrue(EvvanexVpnService.running);
        assertEquals("已连接", host.notificationText());
    }

    @Test
    public void plainConfigMovesIntoEncryptedFile() throws Exception {
        host.runtimeFile("").mkdirs();
        Files.writeString(host.runtimeFile("runtime.yaml").toPath(), "proxies: []\n");
        // A bare intent carries no config, so the service is expected to take the plain
        // runtime.yaml written above, store it encrypted as runtime.enc and delete the plain copy.
        host.activity.startService(new Intent(host.activity, EvvanexVpnService.class));
        host.deliverServiceIntents();
        assertTrue(EvvanexVpnService.running);
        assertTrue(host.runtimeFile("runtime.enc").isFile());
        assertFalse(host.runtimeFile("runtime.yaml").exists());
    }

    @Test
    public void emptyConfigStopsServiceWithError() throws Exception {
        // The JSON decodes to a space and a newline, which the service must treat as empty.
        host.call("start", "{\"config\":\" \\n\"}");
        assertEquals("VPN configuration is empty", EvvanexVpnService.errorMessage);
        assertFalse(EvvanexVpnService.connecting || EvvanexVpnService.running);
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }

    @Test
    public void revokeAndDestroyTakeTunnelDown() throws Exception {
        host.call("start", PluginHost.CONFIG);
        host.revoke();
        assertEquals("VPN 权限已撤销", EvvanexVpnService.errorMessage);
        assertNull(host.service.tunInterface);
        assertFalse(host.runtimeFile("runtime.enc").exists());
        host.call("start", PluginHost.CONFIG);
        // Kept here because host.destroy sets host.service to null.
        EvvanexVpnService service = host.service;
        host.destroy();
        assertNull(service.tunInterface);
        assertFalse(EvvanexVpnService.connecting || EvvanexVpnService.running);
    }

    @Test
    public void protectBridgeAnswersOneOrZero() throws Exception {
        VpnProtectCallback bridge = new VpnProtectCallback(
            Robolectric.buildService(EvvanexVpnService.class).create().get());
        // createPipe gives a real, open descriptor to hand to the bridge. Closing it makes the
        // same number invalid, so the second call expects 0.
        ParcelFileDescriptor socket = ParcelFileDescriptor.createPipe()[0];
        int fd = socket.getFd();
        assertEquals(1, bridge.invoke(fd));
        socket.close();
        assertEquals(0, bridge.invoke(fd));
    }
}
