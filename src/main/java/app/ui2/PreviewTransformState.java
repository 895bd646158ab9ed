/*
 * A CameraCallback that keeps the given camera view object, a Matrix field that starts null until
 * something assigns it, and a shared default scale of 2 by 2.
 */
package app.ui2;

import android.graphics.Matrix;
import android.graphics.PointF;

import app.handler.CameraCallback;

public final class PreviewTransformState extends CameraCallback {
    /**
     * One PointF instance is shared by every user, and its fields are public and mutable, so
     * changing it affects all readers.
     */
    public static final PointF DEFAULT_SCALE = new PointF(2.0F, 2.0F);
    public Matrix matrix;
    public final androidx.camera.view.c previewView;

    public PreviewTransformState(androidx.camera.view.c previewView) {
        this.previewView = previewView;
    }
}
