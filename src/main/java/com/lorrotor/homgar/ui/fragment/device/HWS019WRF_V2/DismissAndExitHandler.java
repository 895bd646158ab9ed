/*
 * Callback that closes the given HintDialog and then pops the style fragment off the back stack,
 * without calling saveStyle.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DismissAndExitHandler extends Lambda implements Function1 {
    public final HWS019WRF_V2StyleFragment fragment;
    /**
     * Keeps the fragment so invoke can pop it later.
     */
    public DismissAndExitHandler(HWS019WRF_V2StyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
    @Override
    public final Object invoke(Object p1) {
        HintDialog it = (HintDialog) p1;
        Intrinsics.checkNotNullParameter(it, "it");
        // The dialog is dismissed first, then the fragment leaves the back stack.
        it.dismiss();
        this.fragment.popBackStack();
        return Unit.INSTANCE;
    }
}
