/*
 * Both setters change the builder in place with fixed values: system-suggested contextual actions
 * allowed, and no bubble metadata.
 */
package notification;

import android.app.Notification;

/** Notification.Builder calls added in API 29. */
public final class NotificationApi29 {
    private NotificationApi29() {
    }

    public static void setAllowSystemGeneratedContextualActions(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    public static void setBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
