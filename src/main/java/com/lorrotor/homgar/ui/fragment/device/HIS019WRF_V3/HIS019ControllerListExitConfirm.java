/*
 * Confirms leaving the controller list screen. It dismisses the hint dialog, then pops the
 * fragment off the back stack, with no call to saveChanges.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3;

import android.app.Dialog;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HIS019ControllerListExitConfirm extends Lambda implements Function1 {

    public final HIS019WRF_V3ControllerListFragment fragment;

    public HIS019ControllerListExitConfirm(HIS019WRF_V3ControllerListFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // The cast requires a HintDialog; any other dialog type throws ClassCastException.
        Dialog dialog = (HintDialog) o;
        dialog.dismiss();
        fragment.popBackStack();
        return Unit.INSTANCE;
    }

}
