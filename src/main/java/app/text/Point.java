/*
 * An immutable 2D point of doubles with value equality and a matching hash.
 */
package app.text;

import app.helpers.AppUtils;

import kotlin.jvm.internal.Intrinsics;

public final class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public String toString() {
        return AppUtils.newBuilderWith("Point(x=").append(this.x).append(", y=").append(this.y).append(')').toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Point)) {
            return false;
        }
        Point point = (Point) obj;
        // Boxing makes the comparison follow Double.equals, so NaN equals NaN and 0.0 differs from
        // -0.0. This keeps equals consistent with the bit-based hash below.
        if (!Intrinsics.areEqual((Object) this.x, (Object) point.x)) {
            return false;
        }
        return Intrinsics.areEqual((Object) this.y, (Object) point.y);
    }

    public int hashCode() {
        long xBits = Double.doubleToLongBits(this.x);
        long yBits = Double.doubleToLongBits(this.y);
        // Each coordinate's 64 bits are folded to 32 by XOR-ing the high half into the low half,
        // then the two are combined as 31*x + y.
        return (((int) (xBits ^ (xBits >>> 32))) * 31) + ((int) (yBits ^ (yBits >>> 32)));
    }
}
