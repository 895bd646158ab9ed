/*
 * Small numeric and point helpers: a floor modulus on truncated integers, PointF addition that
 * returns a new point, and range clamping.
 */
package app.animation;

import android.graphics.PointF;

public final class GeometryUtils {
    public static final PointF tmpPoint = new PointF();

    // Floor modulus of the integer parts of both values.
    public static int floorMod(float f, float f2) {
        int i = (int) f;
        int i2 = (int) f2;
        int i3 = i / i2;
        // When the signs match or the division is exact, the truncated remainder is already the
        // floor result. Otherwise the quotient moves down one: -7 mod 3 gives i3 = -2, then -7 -
        // 3*(-3) = 2.
        if (((i ^ i2) >= 0) || i % i2 == 0) {
            return i - (i3 * i2);
        }
        return i - (i2 * (i3 - 1));
    }

    public static PointF add(PointF pointF, PointF pointF2) {
        return new PointF(pointF.x + pointF2.x, pointF.y + pointF2.y);
    }

    public static float clamp(float f, float f2, float f3) {
        // If f2 exceeds f3, f2 is returned.
        return Math.max(f2, Math.min(f3, f));
    }
}
