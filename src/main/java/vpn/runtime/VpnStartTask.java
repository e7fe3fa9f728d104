/*
 * Runs one of three service actions selected by mode: 0 stops the tunnel unless the service is
 * already stopped, 1 stops the service after VPN permission loss, and any other value starts the
 * VPN. The start path resets state, installs geodata, loads the configuration, and establishes the
 * Android TUN interface. It then hands the config, working directory, interface descriptor and
 * protect callback to the native library. Any exception on that path is logged and turned into a
 * service stop carrying the error message.
 */
package vpn.runtime;

import kotlin.io.FilesKt;

import kotlin.text.StringsKt;

import compat.VpnBuilderCompat;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.evvanex.vpn.EvvanexVpnService;
import com.evvanex.vpn.MihomoLibrary;
import com.evvanex.vpn.R;
import com.sun.jna.Pointer;

import java.io.File;
import java.util.Arrays;

public final class VpnStartTask implements Runnable {
    public final int mode;
    public final EvvanexVpnService service;

    public VpnStartTask(EvvanexVpnService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The stopped flag prevents a second teardown once the service has already
                // stopped.
                if (!service.stopped) {
                    service.stopTunnel();
                    EvvanexVpnService.running = false;
                    EvvanexVpnService.connecting = false;
                }
                return;
            case 1:
                EvvanexVpnService.stopVpnService(
                        service, "VPN 权限已撤销", null, 2);
                return;
            default:
                try {
                    // Any earlier tunnel is torn down first, and the protect counter is cleared so
                    // the callback logs its confirmation again for this session.
                    service.stopped = false;
                    service.stopTunnel();
                    EvvanexVpnService.running = false;
                    service.protectCallCount.set(0);
                    File internalDirectory = service
                            .getFilesDir();
                    internalDirectory = new File(internalDirectory, "vpn");
                    internalDirectory.mkdirs();
                    // Geodata lands in the same directory later passed to the native start call as
                    // its working path.
                    GeoDataInstaller.INSTANCE.installGeoData(
                            service.getAssets(),
                            internalDirectory);
                    File encryptedFile = new File(
                            internalDirectory, "runtime.enc");
                    File plaintextFile = new File(
                            internalDirectory, "runtime.yaml");
                    byte[] config;
                    // The encrypted file is preferred; otherwise the plaintext file is read, which
                    // throws if absent. writeEncrypted verifies the encrypted copy before the
                    // plaintext is deleted.
                    if (encryptedFile.isFile()) {
                        config = LocalDataCrypto.decrypt(FilesKt
                                .readBytes(encryptedFile), "vpn-runtime");
                    } else {
                        // Move a plaintext config into encrypted storage.
                        config = FilesKt.readBytes(plaintextFile);
                        LocalDataCrypto.writeEncrypted(
                                encryptedFile, config);
                        plaintextFile.delete();
                    }
                    // The string copy is taken before the byte array is zeroed, so later steps use
                    // only the string.
                    String yaml = new String(config,
                            kotlin.text.Charsets.UTF_8);
                    Arrays.fill(
                            config, 0, config.length, (byte) 0);
                    if (StringsKt.isBlank(yaml)) {
                        throw new IllegalArgumentException(
                                "VPN configuration is empty");
                    }
                    // Each /30 IPv4 and /126 IPv6 range holds four addresses, so the .2 and ::2
                    // DNS servers sit beside the interface address; the default routes send all
                    // traffic through the tunnel.
                    VpnService.Builder builder = service
                            .new Builder().setSession(
                                    service.getString(R.string.vpn_session))
                            .setMtu(1500)
                            .addAddress("198.18.0.1", 30)
                            .addAddress("fdfe:dcba:9876::1", 126)
                            .addRoute("0.0.0.0", 0)
                            .addRoute("::", 0)
                            .addDnsServer("198.18.0.2")
                            .addDnsServer("fdfe:dcba:9876::2");
                    if (Build.VERSION.SDK_INT >= 29) {
                        VpnBuilderCompat.applyApi29Options(builder);
                    }
                    // establish returns null when the app lacks VPN preparation, which is reported
                    // as a start failure.
                    ParcelFileDescriptor tunInterface = builder.establish();
                    if (tunInterface == null) {
                        throw new IllegalStateException(
                                "Unable to establish Android VPN interface");
                    }
                    service.tunInterface = tunInterface;
                    MihomoLibrary library = service
                            .libraryHolder.getValue();
                    // The descriptor and protect callback let the native side own the tunnel and
                    // keep its own sockets outside it.
                    Pointer startError = library.EvvanexStart(yaml,
                            internalDirectory.getAbsolutePath(),
                            service.tunInterface.getFd(),
                            service.vpnProtector);
                    // A non-null pointer is a native error string. Its text must be copied before
                    // EvvanexFree releases it.
                    if (startError != null) {
                        String errorText = startError.getString(0L);
                        library.EvvanexFree(startError);
                        throw new IllegalStateException(errorText);
                    }
                    // running is set only after the native start reports no error.
                    EvvanexVpnService.running = true;
                    EvvanexVpnService.errorMessage = null;
                    service.startForegroundNotification("已连接");
                } catch (Exception error) {
                    Log.e("EvvanexVpnService",
                            "Unable to start VPN", error);
                    String message = error.getMessage();
                    EvvanexVpnService
                            .stopVpnService(service, message == null
                                    ? "VPN 启动失败" : message, null, 2);
                }
        }
    }
}
