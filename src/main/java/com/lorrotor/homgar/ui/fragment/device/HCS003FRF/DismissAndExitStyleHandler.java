/*
 * Confirm callback for a hint dialog on the HCS003FRF style screen. It dismisses the dialog it
 * receives and then pops the style fragment off the back stack, leaving the screen without saving
 * anything here.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS003FRF;

import android.app.Dialog;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.qmuiteam.qmui.arch.QMUIFragment;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DismissAndExitStyleHandler extends Lambda implements Function1 {
    public final HCS003FRFStyleFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        // A non-HintDialog argument fails the cast, and a null argument is rejected before
        // dismissal.
        Dialog dialog = (HintDialog) obj;
        Intrinsics.checkNotNullParameter(dialog, "it");
        dialog.dismiss();
        QMUIFragment qmuiFragment = this.fragment;
        qmuiFragment.popBackStack();
        return Unit.INSTANCE;
    }

    public DismissAndExitStyleHandler(HCS003FRFStyleFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
