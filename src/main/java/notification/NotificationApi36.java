/*
 * Callers can pass any builder at any point, since the empty body leaves the builder exactly as it
 * was.
 */
package notification;

import android.app.Notification;

/** Notification.Builder settings of API 36. */
public final class NotificationApi36 {
    private NotificationApi36() {
    }

    /**
     * The notification keeps API 36's defaults (not promoted as ongoing, no short critical text),
     * which a new builder already has, so nothing is set here.
     */
    public static void applyDefaults(Notification.Builder builder) {
    }
}
