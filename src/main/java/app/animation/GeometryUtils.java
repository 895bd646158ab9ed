package app.animation;

import android.graphics.Path;
import android.graphics.PointF;

import app.content.ContentLayerCompositeTaskFactory;

import app.model.CurveVertex;
import app.model.KeyPath;

import app.shape.ShapeData;

import java.util.ArrayList;

public final class GeometryUtils {
    public static final PointF tmpPoint = new PointF();

    // Floor modulus of the integer parts of both values.
    public static int floorMod(float f, float f2) {
        int i = (int) f;
        int i2 = (int) f2;
        int i3 = i / i2;
        // Both values are truncated toward zero first, and a divisor that truncates to 0 throws
        // ArithmeticException. When signs differ and the remainder is nonzero, the quotient is
        // lowered by one. For example, floorMod(-7, 3) gives q = -2, and -7 - 3*(-3) = 2.
        if (((i ^ i2) >= 0) || i % i2 == 0) {
            return i - (i3 * i2);
        }
        return i - (i2 * (i3 - 1));
    }

    public static void toPath(ShapeData shapeData, Path path) {
        path.reset();
        PointF pointF = shapeData.b;
        path.moveTo(pointF.x, pointF.y);
        // tmpPoint holds the previous end point. It is static, so calls must not overlap.
        tmpPoint.set(pointF.x, pointF.y);
        for (int i = 0; i < shapeData.a.size(); i++) {
            CurveVertex curveVertex = (CurveVertex) shapeData.a.get(i);
            PointF pointF2 = curveVertex.a;
            PointF pointF3 = curveVertex.b;
            PointF pointF4 = curveVertex.c;
            // A segment whose first control point equals the previous end and whose second equals
            // its own end is straight, so lineTo is used.
            if (pointF2.equals(tmpPoint) && pointF3.equals(pointF4)) {
                path.lineTo(pointF4.x, pointF4.y);
            } else {
                path.cubicTo(pointF2.x, pointF2.y, pointF3.x, pointF3.y, pointF4.x, pointF4.y);
            }
            PointF pointF5 = tmpPoint;
            pointF5.set(pointF4.x, pointF4.y);
        }
        // The contour is closed only when flagged; otherwise it stays open.
        if (shapeData.c) {
            path.close();
        }
    }

    // Adds a resolved copy of the partial key path when the content's name matches at this depth.
    public static void addMatchingKeyPath(KeyPath keyPath, int i, ArrayList<KeyPath> list, KeyPath keyPath2, ContentLayerCompositeTaskFactory contentLayerCompositeTaskFactory) {
        if (keyPath.a(i, contentLayerCompositeTaskFactory.getName())) {
            String name = contentLayerCompositeTaskFactory.getName();
            keyPath2.getClass();
            KeyPath keyPath3 = new KeyPath(keyPath2);
            keyPath3.a.add(name);
            KeyPath keyPath4 = new KeyPath(keyPath3);
            keyPath4.b = contentLayerCompositeTaskFactory;
            list.add(keyPath4);
        }
    }

    public static PointF add(PointF pointF, PointF pointF2) {
        return new PointF(pointF.x + pointF2.x, pointF.y + pointF2.y);
    }

    public static float clamp(float f, float f2, float f3) {
        // min is applied before max, so if the bounds are reversed the lower bound f2 wins. For
        // example, clamp(5, 0, 1) = 1.
        return Math.max(f2, Math.min(f3, f));
    }
}
