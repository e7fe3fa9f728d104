// Stand-in for androidx.core's IconCompat (served only as an AAR, and in another shape): the fields
// and members that EvvanexVpnService uses.
package androidx.core.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcelable;

public class IconCompat {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    /** -1 platform Icon, 1 bitmap, 2 resource, 3 data, 4 uri, 5 adaptive bitmap, 6 adaptive uri. */
    public int mType;
    public Object mObj1;
    public byte[] mData;
    public Parcelable mParcelable;
    public int mInt1;
    public int mInt2;
    public ColorStateList mTintList;
    public PorterDuff.Mode mTintMode = DEFAULT_TINT_MODE;
    public String mTintModeStr;
    public String mString1;

    public IconCompat(int type) {
        this.mType = type;
    }

    public Uri getUri() {
        // Type -1 throws here; androidx's IconCompat reads the Uri from the wrapped Icon on API 23
        // and later.
        if (mType != 4 && mType != 6) {
            throw new IllegalStateException("called getUri() on " + this);
        }
        return Uri.parse((String) mObj1);
    }

    /**
     * Cuts the middle two thirds of an adaptive icon, the part every launcher mask shows, into a
     * disc; with addShadow a faint disc lies under it.
     */
    public static Bitmap createLegacyIconFromAdaptiveIcon(Bitmap adaptive, boolean addShadow) {
        int size = Math.min(adaptive.getWidth(), adaptive.getHeight()) * 2 / 3;
        Bitmap legacy = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(legacy);
        float centre = size / 2f;
        float radius = addShadow ? centre * 0.92f : centre;
        // The shadow here is one solid translucent disc; androidx's IconCompat draws blurred key
        // and ambient shadows.
        if (addShadow) {
            Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadow.setColor(0x3d000000);
            canvas.drawCircle(centre, centre + size / 48f, radius, shadow);
        }
        Path disc = new Path();
        disc.addCircle(centre, centre, radius, Path.Direction.CW);
        canvas.clipPath(disc);
        int left = (adaptive.getWidth() - size) / 2;
        int top = (adaptive.getHeight() - size) / 2;
        canvas.drawBitmap(adaptive, new Rect(left, top, left + size, top + size),
            new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
        return legacy;
    }
}
