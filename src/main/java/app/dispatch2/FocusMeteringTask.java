/*
 * Applies one metering action to a FocusMeteringController: it maps the action's AF, AE and AWB
 * points to metering rectangles and then starts a new focus run that completes or fails the given
 * completer. All state is shared through the controller's fields. Before anything is touched, an
 * inactive camera or a set of points that yields no rectangle fails the completer. Otherwise any
 * pending focus run, cancel request, auto-cancel and timeout are stopped, and the new rectangles
 * are stored. A session update is then submitted, and an AfCaptureCallback tied to that update's
 * id is registered. Last, a timeout is scheduled under a bumped focusSequence, with an auto-cancel
 * as well when the action asks for one.
 */
package app.dispatch2;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Rational;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.handler.CameraOperations;
import app.handler.MeteringAction;
import app.util.Defaults;
import futures.CompleterSource;

public final class FocusMeteringTask implements Runnable {

    public final FocusMeteringController camera;

    public final CompleterSource.Completer completer;

    public final MeteringAction action;

    /**
     * Delay, in milliseconds, before the FocusTimeoutTask for this run fires.
     */
    public final long delayMillis;

    /**
     * The first parameter j is stored as delayMillis, so the parameter order differs from the
     * field order.
     */
    public FocusMeteringTask(long j, FocusMeteringController camera2, MeteringAction action2, CompleterSource.Completer completer) {
        this.camera = camera2;
        this.completer = completer;
        this.action = action2;
        this.delayMillis = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        FocusMeteringController camera2 = this.camera;
        CompleterSource.Completer completer = this.completer;
        MeteringAction action2 = this.action;
        long j = this.delayMillis;
        // An inactive camera fails only the completer; no controller state is changed.
        if (!camera2.isActive) {
            completer.setException(new CameraOperations.CanceledException("Camera is not active."));
            return;
        }
        // The current crop region is the sensor area that every point is mapped into, and all
        // three getMeteringRectangles calls share it.
        Rect cropRect = camera2.cameraControl.zoomControl.zoomImpl.getCropSensorRegion();
        Rational rational;
        // The preview aspect ratio is used when one is set; otherwise the crop region's own shape
        // is used, so a 4000x3000 crop gives a 4000:3000 ratio.
        if (camera2.previewAspectRatio != null) {
            rational = camera2.previewAspectRatio;
        } else {
            Rect sensorRect = camera2.cameraControl.zoomControl.zoomImpl.getCropSensorRegion();
            rational = new Rational(sensorRect.width(), sensorRect.height());
        }
        // A missing region count from the camera characteristics is treated as 0. The last
        // argument is 1, 2 or 4, a different value for each of the three calls.
        Integer maxAfRegions = camera2.cameraControl.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        List<MeteringRectangle> c = camera2.getMeteringRectangles(action2.afPoints, maxAfRegions == null ? 0 : maxAfRegions.intValue(), rational, cropRect, 1);
        Integer maxAeRegions = camera2.cameraControl.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        List<MeteringRectangle> c2 = camera2.getMeteringRectangles(action2.aePoints, maxAeRegions == null ? 0 : maxAeRegions.intValue(), rational, cropRect, 2);
        Integer maxAwbRegions = camera2.cameraControl.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
        List<MeteringRectangle> c3 = camera2.getMeteringRectangles(action2.awbPoints, maxAwbRegions == null ? 0 : maxAwbRegions.intValue(), rational, cropRect, 4);
        // The request is rejected only when AF, AE and AWB all come back empty; a single supported
        // kind is enough to go on.
        if (c.isEmpty() && c2.isEmpty() && c3.isEmpty()) {
            completer.setException(new IllegalArgumentException("None of the specified AF/AE/AWB MeteringPoints is supported on this camera."));
            return;
        }
        // Before the new run starts, the previous run's AF callback is detached and its completer
        // is failed, so only one focus completer stays pending.
        camera2.cameraControl.resultCallback.callbacks.remove(camera2.afCaptureCallback);
        CompleterSource.Completer<Defaults> completer2 = camera2.focusCompleter;
        if (completer2 != null) {
            completer2.setException(new CameraOperations.CanceledException("Cancelled by another startFocusAndMetering()"));
            camera2.focusCompleter = null;
        }
        camera2.cameraControl.resultCallback.callbacks.remove(camera2.cancelCaptureCallback);
        CompleterSource.Completer<Void> completer3 = camera2.cancelCompleter;
        if (completer3 != null) {
            completer3.setException(new CameraOperations.CanceledException("Cancelled by another startFocusAndMetering()"));
            camera2.cancelCompleter = null;
        }
        Future scheduledFuture = camera2.autoCancelFuture;
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            camera2.autoCancelFuture = null;
        }
        // The new completer is stored before the session update, so the callback registered below
        // can complete it.
        camera2.focusCompleter = completer;
        MeteringRectangle[] meteringRectangleArr = FocusMeteringController.EMPTY_RECTANGLES;
        MeteringRectangle[] meteringRectangleArr2 = (MeteringRectangle[]) c.toArray(meteringRectangleArr);
        MeteringRectangle[] meteringRectangleArr3 = (MeteringRectangle[]) c2.toArray(meteringRectangleArr);
        MeteringRectangle[] meteringRectangleArr4 = (MeteringRectangle[]) c3.toArray(meteringRectangleArr);
        camera2.cameraControl.resultCallback.callbacks.remove(camera2.afCaptureCallback);
        Future scheduledFuture2 = camera2.autoCancelFuture;
        if (scheduledFuture2 != null) {
            scheduledFuture2.cancel(true);
            camera2.autoCancelFuture = null;
        }
        // The old timeout is cancelled so that it cannot end the new run.
        Future scheduledFuture3 = camera2.timeoutFuture;
        if (scheduledFuture3 != null) {
            scheduledFuture3.cancel(true);
            camera2.timeoutFuture = null;
        }
        boolean z = false;
        camera2.afRects = meteringRectangleArr2;
        camera2.aeRects = meteringRectangleArr3;
        camera2.awbRects = meteringRectangleArr4;
        Long l = null;
        // Autofocus is requested only when at least one AF rectangle survived the mapping.
        if (meteringRectangleArr2.length > 0) {
            z = true;
        }
        // With AF rectangles, the focus flags are reset and autofocus is triggered after the
        // session update. Without them, focus counts as already completed but not successful.
        if (z) {
            camera2.autoFocusMode = true;
            camera2.isFocusCompleted = false;
            camera2.isFocusSuccessful = false;
            // submitSessionUpdate returns a long id that is handed to the AfCaptureCallback below.
            l = Long.valueOf(camera2.cameraControl.submitSessionUpdate());
            camera2.triggerAutoFocus(true);
        } else {
            camera2.autoFocusMode = false;
            camera2.isFocusCompleted = true;
            camera2.isFocusSuccessful = false;
            l = Long.valueOf(camera2.cameraControl.submitSessionUpdate());
        }
        camera2.focusState = 0;
        // z2 records whether getSupportedAfMode(1) returns 1 unchanged.
        boolean z2 = camera2.cameraControl.getSupportedAfMode(1) == 1;
        camera2.afCaptureCallback = new AfCaptureCallback(camera2, z2, l.longValue());
        camera2.cameraControl.addCaptureResultListener(camera2.afCaptureCallback);
        // Every run gets a new sequence number, and its timeout and auto-cancel tasks carry it;
        // after a previous value of 4, for example, both tasks of this run get 5.
        long j2 = camera2.focusSequence + 1;
        camera2.focusSequence = j2;
        camera2.timeoutFuture = camera2.executor.schedule(new FocusTimeoutTask(camera2, j2), j, TimeUnit.MILLISECONDS);
        long j3 = action2.autoCancelDurationMillis;
        // A positive duration schedules an automatic cancel of this focus run
        if (j3 > 0) {
            camera2.autoCancelFuture = camera2.executor.schedule(new FocusAutoCancelTask(camera2, j2, 0), j3, TimeUnit.MILLISECONDS);
        }
    }
}
