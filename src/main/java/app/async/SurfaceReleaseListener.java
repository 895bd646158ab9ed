/*
 * Release callback that closes a CloseableSurface and, if the renderer still maps it to an Android
 * Surface, stops the renderer's output and removes that Surface from it.
 */
package app.async;

import android.view.Surface;

import widget2.CloseableSurface;

public final class SurfaceReleaseListener implements ReleaseCallback {
    public final GlRenderer renderer;
    public final CloseableSurface surface;

    @Override
    public final void accept(Object obj) {
        GlRenderer glRenderer = this.renderer;
        CloseableSurface closeableSurface = this.surface;
        CloseableSurface.Result result = (CloseableSurface.Result) obj;
        glRenderer.getClass();
        closeableSurface.close();
        // Only a surface that still has an entry in surfaceMap reaches the output calls, so once
        // its entry is removed, a repeated release of the same surface stops after close.
        Surface surface = glRenderer.surfaceMap.remove(closeableSurface);
        if (surface != null) {
            SurfaceOutput surfaceOutput = glRenderer.surfaceOutput;
            surfaceOutput.ensureInitialized(true);
            surfaceOutput.stop();
            surfaceOutput.removeSurface(surface, true);
        }
    }

    public SurfaceReleaseListener(GlRenderer glRenderer, CloseableSurface closeableSurface) {
        this.renderer = glRenderer;
        this.surface = closeableSurface;
    }
}
