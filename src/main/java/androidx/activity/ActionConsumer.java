/*
 * Forwards a Consumer callback to its target according to kind. Kind 0 ignores the value and
 * refreshes the dispatcher's back-invoked callback state, but only when
 * PlatformCheck.isSupported() holds. Any other kind passes the value to RequestHandler.process.
 */
package androidx.activity;

import app.capture.RequestHandler;
import app.handler.CaptureRequest2;
import app.os.PlatformCheck;
import androidx.core.util.Consumer;

public final class ActionConsumer implements Consumer {
    public final int kind;
    public final Object target;

    public ActionConsumer(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // Consumer
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                if (PlatformCheck.isSupported()) {
                    ((OnBackPressedDispatcher) this.target).updateBackInvokedCallbackState();
                }
                return;
            default:
                ((RequestHandler) this.target).process((CaptureRequest2) obj);
                return;
        }
    }
}
