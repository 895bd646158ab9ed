/*
 * Used as a one-argument callback that gets a HintDialog: it closes the dialog, then leaves
 * HWG004WRFStyleFragment by popping the back stack, and returns Unit.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class DismissAndPopAction extends Lambda implements Function1 {
    public final HWG004WRFStyleFragment fragment;

    public DismissAndPopAction(HWG004WRFStyleFragment hWG004WRFStyleFragment) {
        super(1);
        this.fragment = hWG004WRFStyleFragment;
    }

    @Override
    public Object invoke(Object obj) {
        // An argument that is not a HintDialog throws ClassCastException before anything is
        // dismissed or popped.
        HintDialog hintDialog = (HintDialog) obj;
        hintDialog.dismiss();
        this.fragment.popBackStack();
        return Unit.INSTANCE;
    }
}
