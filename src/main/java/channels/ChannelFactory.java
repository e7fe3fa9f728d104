/*
 * Supplies the channel that notifications from NotificationApi26.createBuilder post to, since both
 * use CHANNEL_ID. prepare does nothing, so calling createChannel with or without it works the
 * same.
 */
package channels;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The notification channel "evvanex_vpn" that the service posts its ongoing notification to. */
public final class ChannelFactory {
    public static final String CHANNEL_ID = "evvanex_vpn";

    private ChannelFactory() {
    }

    /** Nothing has to be set up before createChannel on the platform API. */
    public static void prepare() {
    }

    /** Low importance: the ongoing status shows without sound or a heads-up. */
    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }
}
