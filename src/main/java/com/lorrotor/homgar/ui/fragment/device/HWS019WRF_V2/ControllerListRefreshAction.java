/*
 * Dialog callback that requires a non-null HintDialog and calls saveModules on the captured
 * controller-list fragment, passing that same fragment as the argument. It leaves the dialog open
 * and returns Unit.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ControllerListRefreshAction extends Lambda implements Function1 {
    public final HWS019WRF_V2ControllerListFragment fragment;

    public ControllerListRefreshAction(HWS019WRF_V2ControllerListFragment hWS019WRF_V2ControllerListFragment) {
        super(1);
        this.fragment = hWS019WRF_V2ControllerListFragment;
    }

    @Override
    public final Object invoke(Object o) {

        HintDialog it = (HintDialog) o;
        Intrinsics.checkNotNullParameter(it, "it");
        // The fragment is both the receiver and the argument of the save call.
        this.fragment.saveModules(this.fragment);
        return Unit.INSTANCE;
    }
}
