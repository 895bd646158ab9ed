/*
 * Callback that takes the HintDialog, checks it is non-null and saves the held style fragment
 * through its static saveStyle. It does not dismiss the dialog itself.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ConfirmRefreshHandler extends Lambda implements Function1 {
    public final HWS019WRF_V2StyleFragment fragment;
    /**
     * super(1) passes arity 1 to Lambda for this one-argument function.
     */
    public ConfirmRefreshHandler(HWS019WRF_V2StyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
    @Override
    public final Object invoke(Object p1) {
        HintDialog it = (HintDialog) p1;
        // A null dialog throws here, before saveStyle is called.
        Intrinsics.checkNotNullParameter(it, "it");
        HWS019WRF_V2StyleFragment.saveStyle(this.fragment);
        return Unit.INSTANCE;
    }
}
