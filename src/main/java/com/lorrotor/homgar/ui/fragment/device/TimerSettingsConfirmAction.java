/*
 * Confirm callback for a HintDialog: after the dialog argument passes the null check, it passes
 * the owning fragment to the static TimerSettingsFragment.saveTimer. It does not dismiss the
 * dialog.
 */
package com.lorrotor.homgar.ui.fragment.device;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TimerSettingsConfirmAction extends Lambda implements Function1 {
    public final TimerSettingsFragment this$0;

    public TimerSettingsConfirmAction(TimerSettingsFragment timerSettingsFragment) {
        super(1);
        this.this$0 = timerSettingsFragment;
    }

    @Override
    public final Object invoke(Object receiver) {
        Intrinsics.checkNotNullParameter((HintDialog) receiver, "it");
        TimerSettingsFragment.saveTimer(this.this$0);
        return Unit.INSTANCE;
    }
}
