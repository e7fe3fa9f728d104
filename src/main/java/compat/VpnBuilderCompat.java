/*
 * Sets the API 29 metered flag on a VpnService.Builder in place, so callers must be on API 29 or
 * later.
 */
package compat;

import android.net.VpnService;

public final class VpnBuilderCompat {
    private VpnBuilderCompat() {
    }

    /** From API 29 a VPN counts as metered unless it says otherwise; this tunnel is not. */
    public static void applyApi29Options(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
