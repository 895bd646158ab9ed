/*
 * Confirm callback for a hint dialog on the HCS003FRF style screen. It null-checks the dialog and
 * then hands the fragment to its static saveStyle; the dialog itself is not dismissed here.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS003FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DeleteStyleHandler extends Lambda implements Function1 {
    public final HCS003FRFStyleFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        HintDialog hintDialog = (HintDialog) obj;
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        HCS003FRFStyleFragment.saveStyle(this.fragment);
        return Unit.INSTANCE;
    }

    public DeleteStyleHandler(HCS003FRFStyleFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
