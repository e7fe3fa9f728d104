/*
 * Bridges native protect requests to the VPN service: invoke asks the service to protect a socket
 * descriptor, returns 1 if accepted and 0 if rejected, and counts every call.
 */
package vpn.runtime;

import android.util.Log;

import com.evvanex.vpn.EvvanexVpnService;
import com.evvanex.vpn.ProtectCallback;

public final class VpnProtectCallback implements ProtectCallback {
    public final EvvanexVpnService service;

    public VpnProtectCallback(EvvanexVpnService service) {
        this.service = service;
    }

    @Override
    public final int invoke(int fd) {
        boolean accepted = service.protect(fd);
        int result = accepted ? 1 : 0;
        int callCount = service.protectCallCount.incrementAndGet();
        if (!accepted) {
            Log.e("EvvanexVpnService",
                    "VpnService.protect rejected fd=" + fd);
            return result;
        }
        // Logged only when the first call after a reset is accepted, since rejections also advance
        // the counter.
        if (callCount == 1) {
            Log.i("EvvanexVpnService", "VpnService.protect bridge verified");
        }
        return result;
    }
}
