/*
 * Reads the resource package of an Icon passed as Object; any other type throws
 * ClassCastException.
 */
package icons;

import android.graphics.drawable.Icon;

public final class IconApi28 {
    private IconApi28() {
    }

    public static String getResPackage(Object icon) {
        return ((Icon) icon).getResPackage();
    }
}
