/*
 * Keeps ForegroundTracker's isForeground flag in step with a lifecycle: ON_START sets it to true
 * and ON_STOP sets it to false. Every other event, such as ON_RESUME or ON_DESTROY, leaves it
 * unchanged.
 */
package app.visibility;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class VisibilityObserver implements LifecycleEventObserver {
    public final ForegroundTracker this$0;

    public VisibilityObserver(ForegroundTracker foreground) {
        this.this$0 = foreground;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            this.this$0.isForeground = true;
        } else if (event == Lifecycle.Event.ON_STOP) {
            this.this$0.isForeground = false;
        }
    }
}
