/*
 * Capture-result filter that finishes the camera controller's pending flash completer once a
 * result's request flash mode matches the controller's expectedFlash flag, completing it with null
 * and clearing it.
 */
package app.dispatch2;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

public final class FlashModeListener implements CaptureResults.CaptureFilter {
    public final CameraController camera;

    public FlashModeListener(CameraController cameraController) {
        this.camera = cameraController;
    }

    @Override
    public final boolean onFlashResult(TotalCaptureResult totalCaptureResult) {
        CameraController cameraController = this.camera;
        if (cameraController.flashCompleter != null) {
            Integer num = totalCaptureResult.getRequest().get(CaptureRequest.FLASH_MODE);
            // A missing FLASH_MODE counts as not 2, so such a result completes the completer only
            // when expectedFlash is false.
            if ((num != null && num.intValue() == 2) == cameraController.expectedFlash) {
                cameraController.flashCompleter.complete(null);
                cameraController.flashCompleter = null;
            }
        }
        // Returns false in every case, whether or not it completed anything.
        return false;
    }
}
