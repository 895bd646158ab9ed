package app.ui2;

import app.handler.CameraUseCase;

/**
 * Passes the use cases straight to the provider, without filtering or reordering them.
 */
public final class LifecycleUseCaseBinder implements UseCaseBinder {
    public final androidx.camera.lifecycle.e_2 provider;

    public LifecycleUseCaseBinder(androidx.camera.lifecycle.e_2 provider) {
        this.provider = provider;
    }

    @Override
    public final void bindUseCases(CameraUseCase... useCases) {
        provider.e(useCases);
    }
}
