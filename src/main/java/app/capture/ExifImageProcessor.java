/*
 * Turns a capture processing request into a ProcessingFuture result, reading EXIF from images of
 * format 256 (JPEG) and, when no Quirk is registered, re-expressing crop, size and transform in
 * the image's rotated frame. The request supplies the ImageProxy plus the capture controller's
 * sensorRotation, cropRect and sensorMatrix. On the JPEG path without the quirk, the rotation
 * still owed after the EXIF rotation drives a matrix that maps the crop rect and is appended to
 * the sensor matrix. Otherwise the controller's values pass through unchanged. Any throwable is
 * rethrown as-is without being declared.
 */
package app.capture;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

import androidx.camera.core.ImageProxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.async.ProcessingFuture;
import app.camera.QuirkFlag;
import app.camera.QuirkFlags;
import app.handler.CaptureRequest2;
import app.image.ImageInfoImpl;
import app.imaging.ExifInfo;
import app.helpers.TransformUtils;
import app.media.ExifReader;
import navigation.DeviceNavigator;
import app.quirk.Quirk;
import app.quirk.QuirkRegistry;

public final class ExifImageProcessor {
    public Object processImage(Object request) {
        try {
            CountryListView.ProcessingRequest requestProcess = (CountryListView.ProcessingRequest) request;
            ImageProxy image = requestProcess.getImage();
            ImageCaptureController captureRequest = requestProcess.getCaptureRequest();

            // Stays null for formats other than 256; only the decode path below requires it.
            ExifInfo exifInfo = null;
            if (image.getFormat() == 256) {
                try {
                    ThreadLocal dateFormat = ExifInfo.dateFormat;
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    // Reads from the start of the plane; the rewind afterwards resets the position
                    // so later readers of the same buffer also start at zero.
                    buffer.rewind();
                    byte[] bytes = new byte[buffer.capacity()];
                    buffer.get(bytes);
                    ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                    exifInfo = new ExifInfo(new ExifReader(stream));
                    image.getPlanes()[0].getBuffer().rewind();
                } catch (IOException e) {
                    // An unreadable EXIF block fails the whole request with CaptureRequest2
                    // wrapping the IOException.
                    throw new CaptureRequest2("Failed to extract EXIF data.", e);
                }
            }

            boolean noQuirk;
            // A registered Quirk turns off the decode-and-transform path.
            if (QuirkRegistry.find(Quirk.class) != null) {
                QuirkFlag ignored = QuirkFlags.DEFAULT;
                noQuirk = false;
            } else {
                noQuirk = true;
            }

            // Decode and transform the image only for JPEG when the quirk is absent.
            boolean shouldDecodeAndTransform = noQuirk && image.getFormat() == 256;

            if (shouldDecodeAndTransform) {
                DeviceNavigator.checkNotNull(exifInfo, "JPEG image must have exif.");

                Size sourceSize = new Size(image.getWidth(), image.getHeight());

                // Calculate the required rotation for JPEG.
                int rotationRequired = (captureRequest.sensorRotation
                        - exifInfo.getRotation());

                RectF defaultRect = TransformUtils.defaultRect;

                // Calculate the bitmap size after rotation for transformation.
                Size rotatedSize = TransformUtils.isSwapped((rotationRequired % 360 + 360) % 360)
                        ? new Size(
                        sourceSize.getHeight(),
                        sourceSize.getWidth()) : sourceSize;

                // Create the matrix that represents the bitmap transformation.
                Matrix rotateMatrix = TransformUtils.computeMatrix(rotationRequired,
                        new RectF(0, 0, sourceSize.getWidth(), sourceSize.getHeight()),
                        new RectF(0, 0, rotatedSize.getWidth(), rotatedSize.getHeight()),
                        false);
                // Made as a copy, so mapping it leaves the controller's cropRect untouched.
                RectF transformedCropRectF = new RectF(captureRequest.cropRect);
                rotateMatrix.mapRect(transformedCropRectF);

                // Normalize the transformed crop rect.
                transformedCropRectF.sort();

                // Round the transformed crop rect.
                Rect transformedCropRect = new Rect();
                // Moves each edge to its nearest integer.
                transformedCropRectF.round(transformedCropRect);

                // The result carries the EXIF rotation, not rotationRequired.
                int sensorRotation = exifInfo.getRotation();
                // Copied so the controller's matrix is unchanged; postConcat applies rotateMatrix
                // after the sensor transform.
                Matrix imageMatrix = new Matrix(captureRequest.sensorMatrix);
                imageMatrix.postConcat(rotateMatrix);

                return ProcessingFuture.process(image,
                        exifInfo,
                        rotatedSize,
                        transformedCropRect,
                        sensorRotation,
                        imageMatrix, ((ImageInfoImpl) image.getImageInfo()).options);
            } else {
                // Non-JPEG or quirk case: the original size, crop, rotation and matrix are used,
                // and exifInfo may be null here.
                return ProcessingFuture.process(image,
                        exifInfo,
                        new Size(image.getWidth(), image.getHeight()),
                        captureRequest.cropRect,
                        captureRequest.sensorRotation,
                        captureRequest.sensorMatrix,
                        ((ImageInfoImpl) image.getImageInfo()).options
                );
            }
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original throwable, checked ones included, without wrapping
            // it.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so this throws the original object; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
