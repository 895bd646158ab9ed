/*
 * Two bitmap helpers that each return a new ARGB_8888 bitmap. The first gives every pixel the same
 * alpha, derived from a percentage, and keeps its colour. The second draws one bitmap stretched
 * over a copy of another.
 */
package app.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class BitmapUtils {

    public static final int defaultValue;

    static {
        defaultValue = 0;
        Reflection.getOrCreateKotlinClass(BitmapUtils.class).getSimpleName();
    }

    public static Bitmap setBitmapAlpha(final Bitmap bitmap, final int intValue) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        final int[] array = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int length = array.length, i = 0; i < length; ++i) {
            // This turns a percentage into a 0–255 alpha by integer division, so 50 gives
            // 50*255/100 = 127 and 100 gives 255. The code expects a value from 0 to 100.
            final int n = intValue * 255 / 100;
            // The low 24 bits keep the pixel's original red, green and blue. The new alpha goes
            // into the top byte and replaces whatever alpha the pixel had.
            array[i] = (n << 24 | (array[i] & 0xFFFFFF));
        }
        final Bitmap bitmap2 = Bitmap.createBitmap(array, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bitmap2, "createBitmap(argb, bitma\u2026 Bitmap.Config.ARGB_8888)");
        return bitmap2;
    }

    /**
     * The result has the first bitmap's size. The second bitmap is scaled to fill that whole area
     * and drawn on top, so its transparent pixels let the first show through.
     */
    public static Bitmap overlayBitmap(final Bitmap bitmap, final Bitmap bitmap2) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final Bitmap bitmap3 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(bitmap3, "createBitmap(bgWidth, bg\u2026 Bitmap.Config.ARGB_8888)");
        final Canvas canvas = new Canvas(bitmap3);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        canvas.drawBitmap(bitmap2, null, new RectF(0.0f, 0.0f, width, height), null);
        canvas.save();
        canvas.restore();
        return bitmap3;
    }
}
