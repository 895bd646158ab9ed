/*
 * Used as a HintDialog callback for the sensor-list screen. It holds only that one fragment,
 * captured at construction, and keeps no other state.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Dialog callback that dismisses the dialog and then pops the captured fragment (popBackStack).
 */
public final class PopBackSensorListAction extends Lambda implements Function1 {
    /**
     * The screen that is left when the dialog is confirmed; fixed for the life of this instance.
     */
    public final HWS019WRF_V2SensorListFragment fragment;

    public PopBackSensorListAction(HWS019WRF_V2SensorListFragment hWS019WRF_V2SensorListFragment) {
        super(1);
        this.fragment = hWS019WRF_V2SensorListFragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog it = (HintDialog) o;
        Intrinsics.checkNotNullParameter(it, "it");
        // Dismissal comes before the pop, so the dialog is closed before its host fragment leaves
        // the back stack.
        it.dismiss();



        HWS019WRF_V2SensorListFragment  tmp = this.fragment ;

        tmp.popBackStack();



        return Unit.INSTANCE;
    }
}
