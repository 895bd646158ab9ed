/*
 * Implements UseCaseBinder by passing every given camera use case, unchanged, to the e method of
 * the stored ProcessCameraProvider.
 */
package app.ui2;

import app.handler.CameraUseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;

public final class LifecycleUseCaseBinder implements UseCaseBinder {
    public final ProcessCameraProvider provider;

    public LifecycleUseCaseBinder(ProcessCameraProvider provider) {
        this.provider = provider;
    }

    @Override
    public final void bindUseCases(CameraUseCase... useCases) {
        provider.e(useCases);
    }
}
