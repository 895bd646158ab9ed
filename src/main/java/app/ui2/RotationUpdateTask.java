/*
 * Applies a new target rotation to a CameraController's analysis, capture and video use cases, but
 * only while listener.c.get() returns true at run time. Analysis recomputes its analyzer's
 * relative rotation if its target changed and a camera is attached. Capture rotates its crop
 * aspect ratio by the change in degrees. Video applies the rotation only when its target actually
 * changed.
 */
package app.ui2;

import androidx.camera.view.RotationProvider;

import app.dispatch2.RotationListenerAdapter;
import app.handler.AnalysisUseCase;
import app.handler.CaptureUseCase;

import cameraimpl.CameraInternal;
import config.ConfigDefaults;

import imageutil.AspectRatios;

import navigation.DeviceNavigator;

import video.VideoOutput;
import video.VideoUseCase;
import androidx.camera.view.CameraController;

public final class RotationUpdateTask implements Runnable {
    public final RotationProvider.c listener;
    public final int rotation;

    public RotationUpdateTask(RotationProvider.c listener, int rotation) {
        this.listener = listener;
        this.rotation = rotation;
    }

    @Override
    public final void run() {
        RotationProvider.c listener = this.listener;
        int rotation = this.rotation;
        // When this returns false, none of the three use cases is touched.
        if (listener.c.get()) {
            // Requires listener.a to be a RotationListenerAdapter whose target is a
            // CameraController; anything else throws ClassCastException.
            CameraController controller = (CameraController) ((RotationListenerAdapter) listener.a).target;
            AnalysisUseCase analysis = controller.c_3;
            // Relative rotation is recomputed only if the target changed and a camera is attached.
            if (analysis.updateTargetRotation(rotation)) {
                CameraInternal camera = analysis.getCamera();
                if (camera != null) {
                    analysis.analyzer.relativeRotation = analysis.getRelativeRotation(camera, false);
                }
            }
            CaptureUseCase capture = controller.b;
            // Read before updateTargetRotation so it still holds the previous rotation.
            int oldRotation = ((ConfigDefaults) capture.currentConfig).getTargetRotation(0);
            // Rotate the crop aspect ratio by the change in degrees
            if (capture.updateTargetRotation(rotation) && capture.cropAspectRatio != null) {
                int oldDegrees = DeviceNavigator.toDegrees(oldRotation);
                // Example: if toDegrees gives 270 for the old rotation and 90 for the new one, the
                // ratio is rotated by 180; a missing crop ratio is left null.
                capture.cropAspectRatio = AspectRatios.rotate(Math.abs(DeviceNavigator.toDegrees(rotation) - oldDegrees), capture.cropAspectRatio);
            }
            VideoUseCase<VideoOutput> video = controller.d;
            // Skipped when the target rotation did not change.
            if (video.updateTargetRotation(rotation)) {
                video.applyRotation();
            }
        }
    }
}
