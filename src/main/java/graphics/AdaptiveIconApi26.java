/*
 * Wraps a bitmap as an adaptive platform Icon, a call the platform offers from API 26.
 */
package graphics;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public final class AdaptiveIconApi26 {
    private AdaptiveIconApi26() {
    }

    public static Icon create(Bitmap bitmap) {
        return Icon.createWithAdaptiveBitmap(bitmap);
    }
}
