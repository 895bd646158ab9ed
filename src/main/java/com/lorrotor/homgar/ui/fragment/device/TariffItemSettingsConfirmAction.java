/*
 * Confirm callback for a HintDialog: after the null check on the dialog argument, it hands the
 * owning fragment to the static TariffItemSettingsFragment.saveTariff. This callback leaves the
 * dialog open.
 */
package com.lorrotor.homgar.ui.fragment.device;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TariffItemSettingsConfirmAction extends Lambda implements Function1 {
    public final TariffItemSettingsFragment this$0;

    public TariffItemSettingsConfirmAction(TariffItemSettingsFragment tariffItemSettingsFragment) {
        super(1);
        this.this$0 = tariffItemSettingsFragment;
    }

    @Override
    public final Object invoke(Object receiver) {
        Intrinsics.checkNotNullParameter((HintDialog) receiver, "it");
        // Any exception from saveTariff propagates to whoever invoked this callback.
        TariffItemSettingsFragment.saveTariff(this.this$0);
        return Unit.INSTANCE;
    }
}
