/*
 * A Kotlin click lambda that closes a rain-delay dialog. It checks the clicked view for null and
 * then dismisses the dialog without changing its duration.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RainDelayCancelAction extends Lambda implements Function1 {
    public final RainDelaySelectDialog dialog;

    @Override
    public Object invoke(Object p1) {
        Intrinsics.checkNotNullParameter((View) p1, "it");
        this.dialog.dismiss();
        return Unit.INSTANCE;
    }

    public RainDelayCancelAction(RainDelaySelectDialog dialog) {
        super(1);
        this.dialog = dialog;
    }
}
