/*
 * Confirms leaving the style screen by dismissing the hint dialog and popping the style fragment
 * off the back stack; no save call is made on this path.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

import android.app.Dialog;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HCS999FRFStyleExitConfirm extends Lambda implements Function1 {

    public final HCS999FRFStyleFragment fragment;

    public HCS999FRFStyleExitConfirm(HCS999FRFStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // Passing anything other than a HintDialog fails this cast with a ClassCastException.
        Dialog dialog = (HintDialog) o;
        dialog.dismiss();
        fragment.popBackStack();
        return Unit.INSTANCE;
    }

}
