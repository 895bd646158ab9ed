/*
 * Confirm callback for a hint dialog on the HCC018FRF settings screen. It dismisses the dialog it
 * receives and then pops the settings fragment off the back stack, so the screen closes once the
 * dialog is confirmed.
 */
package com.lorrotor.homgar.ui.fragment.device.HCC018FRF;

import android.app.Dialog;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.qmuiteam.qmui.arch.QMUIFragment;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DismissAndExitHandler extends Lambda implements Function1 {
    public final HCC018FRFSettingsFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a HintDialog or the cast fails, and a null argument is rejected
        // before anything is dismissed.
        Dialog dialog = (HintDialog) obj;
        Intrinsics.checkNotNullParameter(dialog, "it");
        dialog.dismiss();
        QMUIFragment qmuiFragment = this.fragment;
        int i = HCC018FRFSettingsFragment.DEFAULT_ADDR;
        qmuiFragment.popBackStack();
        return Unit.INSTANCE;
    }

    public DismissAndExitHandler(HCC018FRFSettingsFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
