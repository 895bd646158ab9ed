/*
 * Holds an EGL surface together with its width and height, read through the OutputSurfaceSpec
 * accessors. Only the surface is null-checked, and equals, hashCode and toString all cover the
 * three fields.
 */
package app.async;

import android.opengl.EGLSurface;

import app.helpers.AppUtils;

public final class OutputSurface extends SurfaceOutput.OutputSurfaceSpec {
    public final EGLSurface eglSurface;
    public final int height;
    public final int width;

    /**
     * Width comes before height here, though the fields are declared the other way round; neither
     * is range-checked, so zero or negative sizes are kept as given.
     */
    public OutputSurface(EGLSurface eglSurface, int width, int height) {
        if (eglSurface == null) {
            throw new NullPointerException("Null eglSurface");
        }
        this.eglSurface = eglSurface;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Matches any OutputSurfaceSpec with an equal surface and the same width and height; since
        // the two sizes are compared separately, 640 by 480 does not equal 480 by 640 on the same
        // surface.
        if (obj instanceof SurfaceOutput.OutputSurfaceSpec) {
            SurfaceOutput.OutputSurfaceSpec outputSurfaceSpec = (SurfaceOutput.OutputSurfaceSpec) obj;
            return this.eglSurface.equals(outputSurfaceSpec.eglSurface()) && this.width == outputSurfaceSpec.width() && this.height == outputSurfaceSpec.height();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ((((this.eglSurface.hashCode() ^ 1000003) * 1000003) ^ this.width) * 1000003) ^ this.height;
    }

    @Override
    public String toString() {
        StringBuilder builderWith = AppUtils.newBuilderWith("OutputSurface{eglSurface=");
        builderWith.append(this.eglSurface);
        builderWith.append(", width=");
        builderWith.append(this.width);
        builderWith.append(", height=");
        return AppUtils.appendIntAndString(builderWith, this.height, "}");
    }

    @Override
    public EGLSurface eglSurface() {
        return this.eglSurface;
    }

    @Override
    public int height() {
        return this.height;
    }

    @Override
    public int width() {
        return this.width;
    }
}
