/*
 * Binds any number of camera use cases in one call; LifecycleUseCaseBinder forwards them to a
 * ProcessCameraProvider.
 */
package app.ui2;

import app.handler.CameraUseCase;

public interface UseCaseBinder {
    void bindUseCases(CameraUseCase... useCases);
}
