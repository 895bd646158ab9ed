package com.lorrotor.homgar.smartPlus.ui.fragment;

import android.app.Dialog;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SpRoomExitConfirmAltListener extends Lambda implements Function1 {

    public final SpRoomSettingsFragment fragment;

    public SpRoomExitConfirmAltListener(SpRoomSettingsFragment spRoomSettingsFragment) {
        super(1);
        this.fragment = spRoomSettingsFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // A non-HintDialog argument throws ClassCastException; null is caught by the check below.
        Dialog it = (HintDialog) obj;
        Intrinsics.checkNotNullParameter(it, "it");
        // Dismissal runs before popBackStack, so the dialog is closed by the time the fragment
        // leaves.
        it.dismiss();
        this.fragment.popBackStack();
        return Unit.INSTANCE;
    }
}
