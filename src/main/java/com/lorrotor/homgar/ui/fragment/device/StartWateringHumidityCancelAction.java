package com.lorrotor.homgar.ui.fragment.device;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Cancel callback that calls popBackStack on the fragment and nothing else. The dialog passed in is left as
 * it is.
 */
public final class StartWateringHumidityCancelAction extends Lambda implements Function1 {
    public final StartWateringHumidityFragment this$0;

    public StartWateringHumidityCancelAction(StartWateringHumidityFragment startWateringHumidityFragment) {
        super(1);
        this.this$0 = startWateringHumidityFragment;
    }

    @Override
    public final Object invoke(Object receiver) {
        Intrinsics.checkNotNullParameter((HintDialog) receiver, "it");
        this.this$0.popBackStack();
        return Unit.INSTANCE;
    }
}
