/*
 * A click lambda for the 48-hour option of a rain-delay dialog. It checks the clicked view for
 * null, sets DURATION_48 before calling updateVisibility, and returns Unit.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RainDelay48hClickAction extends Lambda implements Function1 {
    public final RainDelaySelectDialog dialog;

    @Override
    public Object invoke(Object p1) {
        Intrinsics.checkNotNullParameter((View) p1, "it");
        dialog.setDuration(RainDelaySelectDialog.Duration.DURATION_48);
        dialog.updateVisibility();
        return Unit.INSTANCE;
    }

    public RainDelay48hClickAction(RainDelaySelectDialog dialog1) {
        super(1);
        this.dialog = dialog1;
    }
}
