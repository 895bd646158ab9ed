/*
 * Handles both outcomes of an asynchronous operation for a PreviewStreamStateObserver by clearing
 * its e field. On failure it also passes each pending CameraCaptureCallback to the processor's p
 * method, casting the stored q_2 back to a0_2, and empties the list.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.handler.q_2;

import y.a0_2;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.view.PreviewStreamStateObserver;

public final class ClearingCallback implements d0.c {
    public final PreviewStreamStateObserver owner;
    public final List pendingRequests;
    public final q_2 processor;

    public ClearingCallback(PreviewStreamStateObserver owner, ArrayList pendingRequests, a0_2 processor) {
        this.owner = owner;
        this.pendingRequests = pendingRequests;
        this.processor = processor;
    }

    @Override
    public final void b(Throwable error) {
        PreviewStreamStateObserver observer = this.owner;
        List list = this.pendingRequests;
        q_2 cameraInfo = this.processor;
        observer.e = null;
        // Clearing after the loop leaves the list empty, so a later failure call passes nothing to
        // p a second time.
        if (!list.isEmpty()) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ((a0_2) cameraInfo).p((CameraCaptureCallback) it.next());
            }
            list.clear();
        }
    }

    @Override
    public final void onSuccess(Object obj) {
        this.owner.e = null;
    }
}
