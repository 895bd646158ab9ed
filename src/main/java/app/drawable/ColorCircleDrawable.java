/*
 * Tab indicator that draws at a fixed size and with its own border color. updateInfo passes size
 * in place of its second argument and borderColor in place of its third. When the second argument
 * is larger than size and centered is off, it shifts the start so the fixed size sits in the
 * middle. draw moves both coordinates back by half the border width, but only when centered is on.
 * The String constructor parses the color, while the Drawable constructor fixes the color and
 * turns centering on.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.helpers.AppUtils;

import com.qmuiteam.qmui.widget.tab.QMUITabIndicator;

public final class ColorCircleDrawable extends QMUITabIndicator {
    public int borderColor;
    public int borderWidth;
    public boolean centered;
    public int size;

    public ColorCircleDrawable(String colorText, int size, int borderWidth) {
        super(borderWidth, false, true);
        this.size = size;
        this.borderWidth = borderWidth;
        this.borderColor = AppUtils.parseColorString('#', colorText);
    }

    @Override
    public final void draw(View view, Canvas canvas, int i, int i2) {
        int i3;
        if (this.centered) {
            // Half the border width is taken off both coordinates: a border width of 6 moves the
            // drawing 3 pixels up and left.
            i3 = this.borderWidth / 2;
        } else {
            i3 = 0;
        }
        super.draw(view, canvas, i - i3, i2 - i3);
    }

    @Override
    public final void updateInfo(int i, int i2, int i3) {
        int i4;
        int i5 = this.size;
        if (i2 > i5) {
            if (!this.centered) {
                // Centers the fixed size within the larger span: start 100, span 60 and size 20
                // give an offset of 20 and a start of 120. The incoming third argument is never
                // used; borderColor always replaces it.
                i4 = (i2 - i5) / 2;
            } else {
                i4 = 0;
            }
            super.updateInfo(i + i4, this.size, this.borderColor);
            return;
        }
        super.updateInfo(i, this.size, this.borderColor);
    }

    public ColorCircleDrawable(Drawable drawable, int size, int borderWidth) {
        super(drawable, false, true);
        this.size = size;
        this.borderWidth = borderWidth;
        this.borderColor = Color.parseColor("#1477FF");
        // Only this constructor sets centered, so only indicators built from a Drawable get the
        // draw offset and skip the updateInfo offset.
        this.centered = true;
    }
}
