/*
 * Callback for a picked position that sets the fragment's disableFlag and then refreshes the UI.
 */
package com.lorrotor.homgar.ui.fragment.device;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class StartWateringHumidityModeAction extends Lambda implements Function1 {
    public final StartWateringHumidityFragment this$0;

    public StartWateringHumidityModeAction(StartWateringHumidityFragment startWateringHumidityFragment) {
        super(1);
        this.this$0 = startWateringHumidityFragment;
    }

    @Override
    public final Object invoke(Object posArg) {
        int pos = ((Number) posArg).intValue();
        // Only position 2 gives 1, and every other position, for example 0 or 1, gives 0.
        this.this$0.disableFlag = pos != 2 ? 0 : 1;
        this.this$0.refreshUi();
        return Unit.INSTANCE;
    }
}
