/*
 * Makes an adaptive Icon whose bitmap is loaded from a content Uri, a call the platform offers
 * from API 30.
 */
package icons;

import android.graphics.drawable.Icon;
import android.net.Uri;

public final class IconApi30 {
    private IconApi30() {
    }

    public static Icon createAdaptiveFromUri(Uri uri) {
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }
}
