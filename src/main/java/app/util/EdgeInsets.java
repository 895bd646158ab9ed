/*
 * Holds four immutable integer side offsets with value equality, a hash and a readable string.
 * All-zero values share one EMPTY instance when built through create or fromRect. It converts from
 * a Rect and to android.graphics.Insets with the sides in the same order.
 */
package app.util;

import android.graphics.Insets;
import android.graphics.Rect;

import app.helpers.AppUtils;

public final class EdgeInsets {
    /**
     * Shared all-zero instance that create returns instead of allocating.
     */
    public static final EdgeInsets EMPTY;

    static {
        EMPTY = new EdgeInsets(0, 0, 0, 0);
    }

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    /**
     * Public, so a caller can still make a separate zero instance; equals treats it as equal to
     * EMPTY.
     */
    public EdgeInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static EdgeInsets create(int left, int top, int right, int bottom) {
        // The OR is 0 only when every side is 0, since any set bit survives; (0,-1,0,0) ORs to -1
        // and gets a new object.
        return (left | top | right | bottom) == 0 ? EMPTY : new EdgeInsets(left, top, right, bottom);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || EdgeInsets.class != o.getClass()) return false;
        EdgeInsets that = (EdgeInsets) o;
        return bottom == that.bottom
                && left == that.left
                && right == that.right
                && top == that.top;
    }

    @Override
    public final int hashCode() {
        // Folds the sides with multiplier 31 in the order left, top, right, bottom, so instances
        // that are equal under equals hash alike.
        int h = left;
        h = 31 * h + top;
        h = 31 * h + right;
        h = 31 * h + bottom;
        return h;
    }

    @Override
    public final String toString() {
        String left = ViewUtils.appendIntAndChar(AppUtils.newBuilderWith("Insets{left=").append(this.left).append(", top=").append(top).append(", right=").append(right).append(", bottom="), bottom, '}');
        return left;
    }

    public static EdgeInsets fromRect(Rect r) {
        return create(r.left, r.top, r.right, r.bottom);
    }

    /**
     * Passes the fields in the same left, top, right, bottom order, through InsetsFactory, to
     * Insets.of.
     */
    public final Insets toPlatformInsets() {
        return EdgeInsets.InsetsFactory.of(left, top, right, bottom);
    }

    public static final class InsetsFactory {
        public static Insets of(int left, int top, int right, int bottom) {
            return Insets.of(left, top, right, bottom);
        }
    }
}
