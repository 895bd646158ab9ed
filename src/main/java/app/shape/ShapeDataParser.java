/*
 * Turns one shape object from a Lottie JSON stream into ShapeData. Keys c, v, i and o give the
 * closed flag, the vertices, the in tangents and the out tangents, each point list read through
 * JsonUtils.jsonToPoints with the scale. Consecutive vertices are then joined by cubic curves
 * whose control points are each vertex plus its tangent, with one more curve back to the start
 * when the shape is closed. The parser keeps no state between calls, so the single INSTANCE can be
 * shared.
 */
package app.shape;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.shape.f0_2;
import com.airbnb.lottie.parser.JsonUtils;
import com.airbnb.lottie.model.CubicCurveData;
import com.airbnb.lottie.model.content.ShapeData;
import com.airbnb.lottie.parser.moshi.JsonReader;
import com.airbnb.lottie.parser.moshi.JsonReader.Options;
import com.airbnb.lottie.utils.MiscUtils;

public final class ShapeDataParser implements f0_2 {

    public static final ShapeDataParser INSTANCE = new ShapeDataParser();

    // Keys of the shape object, matched by their index while reading.
    public static final Options NAMES = Options.a("c", "v", "i", "o");

    @Override
    public final Object f(JsonReader reader, float scale) throws m3.a_2 {
        if (reader.E() == 1) {
            reader.c();
        }
        reader.i();
        boolean closed = false;
        List vertices = null;
        List inControls = null;
        List outControls = null;
        while (reader.r()) {
            // G gives the key's position in NAMES, so 0 to 3 follow the order c, v, i, o.
            int index = reader.G(NAMES);
            if (index == 0) {
                closed = reader.s();
            } else if (index == 1) {
                vertices = JsonUtils.jsonToPoints(reader, scale);
            } else if (index == 2) {
                inControls = JsonUtils.jsonToPoints(reader, scale);
            } else if (index != 3) {
                reader.H();
                reader.I();
            } else {
                outControls = JsonUtils.jsonToPoints(reader, scale);
            }
        }
        reader.o();
        if (reader.E() == 2) {
            reader.l();
        }
        // All three lists are required even when empty; an empty vertex list yields an open shape
        // at the origin with no curves, whatever c said.
        if (vertices == null || inControls == null || outControls == null) {
            throw new IllegalArgumentException("Shape data was missing information.");
        } else if (vertices.isEmpty()) {
            return new ShapeData(new PointF(), false, Collections.emptyList());
        } else {
            int size = vertices.size();
            PointF initialPoint = (PointF) vertices.get(0);
            ArrayList<CubicCurveData> curves = new ArrayList<>(size);
            int i = 1;
            // Curve i runs from vertex i-1 to vertex i. Example: vertices (0,0) and (10,0), out
            // tangent (2,0) at the first and in tangent (-2,0) at the second give controls (2,0)
            // and (8,0) ending at (10,0).
            while (i < size) {
                PointF vertex = (PointF) vertices.get(i);
                int previousIndex = i - 1;
                PointF previousVertex = (PointF) vertices.get(previousIndex);
                // The tangent lists are indexed by vertex, so each must have at least as many
                // points as vertices or get throws.
                PointF outControl = (PointF) outControls.get(previousIndex);
                PointF inControl = (PointF) inControls.get(i);
                PointF firstControlPoint = MiscUtils.addPoints(previousVertex, outControl);
                curves.add(new CubicCurveData(firstControlPoint, MiscUtils.addPoints(vertex, inControl), vertex));
                i++;
            }
            if (closed) {
                // Close the path with a curve from the last vertex back to the first one.
                PointF firstVertex = (PointF) vertices.get(0);
                PointF lastVertex = (PointF) vertices.get(size - 1);
                PointF lastOutControl = (PointF) outControls.get(size - 1);
                PointF firstInControl = (PointF) inControls.get(0);
                PointF closingControlPoint = MiscUtils.addPoints(lastVertex, lastOutControl);
                curves.add(new CubicCurveData(closingControlPoint, MiscUtils.addPoints(firstVertex, firstInControl), firstVertex));
            }
            // n vertices give n-1 curves, or n when closed; initialPoint is the first vertex.
            return new ShapeData(initialPoint, closed, curves);
        }
    }
}
