package camera;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import androidx.camera.core.SurfaceRequest;
import androidx.core.util.Consumer;

/**
 * Holds the placeholder surface and its texture that UtilityHelper hands to a surface request, and
 * releases both once the camera is done with the surface.
 */
public final class SurfaceTextureHolder implements Consumer<SurfaceRequest.Result> {
    private final Surface surface;
    private final SurfaceTexture surfaceTexture;

    public SurfaceTextureHolder(Surface surface, SurfaceTexture surfaceTexture) {
        this.surface = surface;
        this.surfaceTexture = surfaceTexture;
    }

    @Override
    public void accept(SurfaceRequest.Result result) {
        surface.release();
        surfaceTexture.release();
    }
}
