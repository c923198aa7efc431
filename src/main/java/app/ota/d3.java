package app.ota;

import androidx.core.graphics.ColorUtils;

public final class d3 {
    // XYZ (D65, Y of white 100) to an ARGB colour.
    public static int a(float x, float y, float z) {
        return ColorUtils.XYZToColor(x, y, z);
    }
}
