/*
 * Release callback that tears down a SurfaceTexture and its Surface, then lowers the renderer's
 * pending-texture count and refreshes the renderer.
 */
package app.async;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import app.handler.CameraRange;

public final class TextureReleaseListener implements ReleaseCallback {
    public final GlRenderer renderer;
    public final SurfaceTexture surfaceTexture;
    public final Surface surface;

    @Override
    public final void accept(Object obj) {
        GlRenderer glRenderer = this.renderer;
        SurfaceTexture surfaceTexture = this.surfaceTexture;
        Surface surface = this.surface;
        CameraRange.Result result = (CameraRange.Result) obj;
        glRenderer.getClass();
        // The frame listener is cleared before release so that no frame callback reaches a
        // released texture.
        surfaceTexture.setOnFrameAvailableListener(null);
        surfaceTexture.release();
        surface.release();
        // Each texture must be released only once, because a second call for the same texture
        // would decrement pendingTextures again.
        glRenderer.pendingTextures--;
        glRenderer.refresh();
    }

    public TextureReleaseListener(GlRenderer glRenderer, SurfaceTexture surfaceTexture, Surface surface) {
        this.renderer = glRenderer;
        this.surfaceTexture = surfaceTexture;
        this.surface = surface;
    }
}
