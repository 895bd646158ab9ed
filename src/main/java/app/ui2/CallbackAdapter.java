/*
 * Dispatches apply on kind: 0 treats target as a CameraController, stores the argument cast to j_2
 * in its f field and calls c(); any other kind passes STREAMING to a PreviewStreamStateObserver's
 * b method.
 */
package app.ui2;

import androidx.camera.view.PreviewView;

import app.ui2.j_2;
import androidx.camera.view.CameraController;
import androidx.camera.view.PreviewStreamStateObserver;

public final class CallbackAdapter implements l.a_2 {
    public final int kind;
    public final Object target;

    public CallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object apply(Object object) {
        // The target's type must match kind, otherwise the cast throws ClassCastException; both
        // branches return null.
        switch (this.kind) {
            case 0: {
                CameraController controller = (CameraController) this.target;
                controller.f = (j_2) object;
                controller.c();
                return null;
            }
            default: {
                PreviewStreamStateObserver observer = (PreviewStreamStateObserver) this.target;
                observer.b(PreviewView.g_2.STREAMING);
                return null;
            }
        }
    }
}
