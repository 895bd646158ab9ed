/*
 * Handles a HintDialog click by dismissing the dialog and popping the room settings fragment,
 * returning Unit. Its invoke body matches SpRoomExitConfirmAltListener line for line.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment;

import android.app.Dialog;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SpRoomExitConfirmListener extends Lambda implements Function1 {

    public final SpRoomSettingsFragment fragment;

    public SpRoomExitConfirmListener(SpRoomSettingsFragment spRoomSettingsFragment) {
        // Arity 1 is the argument count of Function1.
        super(1);
        this.fragment = spRoomSettingsFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Dialog it = (HintDialog) obj;
        Intrinsics.checkNotNullParameter(it, "it");
        // The dialog is closed first, then the fragment is popped.
        it.dismiss();
        this.fragment.popBackStack();
        return Unit.INSTANCE;
    }
}
