/*
 * A Kotlin click lambda for a rain-delay dialog. Given the clicked view, which must be non-null,
 * it sets the duration to DURATION_24 and then calls updateVisibility, in that order, and returns
 * Unit.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RainDelay24hClickAction extends Lambda implements Function1 {
    public final RainDelaySelectDialog dialog;

    @Override
    public Object invoke(Object p1) {
        Intrinsics.checkNotNullParameter((View) p1, "it");
        RainDelaySelectDialog dialog=this.dialog;
        dialog.setDuration(RainDelaySelectDialog.Duration.DURATION_24);
        dialog.updateVisibility();
        return Unit.INSTANCE;
    }

    public RainDelay24hClickAction(RainDelaySelectDialog dialog) {
        super(1);
        this.dialog = dialog;
    }
}
