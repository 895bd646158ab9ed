/*
 * Confirms leaving the _P style screen. It dismisses the hint dialog, then pops the fragment off
 * the back stack without calling any save method.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

import android.app.Dialog;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HCS999FRF_PStyleExitConfirm extends Lambda implements Function1 {

    public final HCS999FRF_PStyleFragment fragment;

    public HCS999FRF_PStyleExitConfirm(HCS999FRF_PStyleFragment fragment) {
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
