// Device stand-in for Robolectric, whose VpnService.protect(int) always refuses: a socket fd is
// protected when it is an open descriptor of this process, as a device would accept it.
package devicestubs;

import android.net.VpnService;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Only checks the descriptor; no socket is exempted from routing.
 */
@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(int fd) {
        return fd >= 0 && new File("/proc/self/fd/" + fd).exists();
    }
}
