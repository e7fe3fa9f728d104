/*
 * Creates builders on ChannelFactory.CHANNEL_ID and applies one fixed value per setter, each
 * changing the builder in place. Callers call createBuilder first, then any of the setters in any
 * order.
 */
package notification;

import android.app.Notification;
import android.content.Context;

import channels.ChannelFactory;

/** Notification.Builder calls added in API 26, with the defaults the service keeps. */
public final class NotificationApi26 {
    private NotificationApi26() {
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, ChannelFactory.CHANNEL_ID);
    }

    public static void setBadgeIconType(Notification.Builder builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static void setSettingsText(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void setShortcutId(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    public static void setTimeoutAfter(Notification.Builder builder) {
        // A timeout of 0 means the notification is never cancelled on a timer.
        builder.setTimeoutAfter(0L);
    }

    public static void setGroupAlertBehavior(Notification.Builder builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }
}
