/*
 * Callback for a HintDialog that closes the dialog and then calls popBackStack on the captured
 * RoomSettingsFragment; its body matches RoomDeleteDismissHandler.
 */
package com.lorrotor.homgar.ui.fragment.home;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class RoomDismissHandler extends Lambda implements Function1 {
    public final RoomSettingsFragment fragment;

    public RoomDismissHandler(RoomSettingsFragment roomSettingsFragment) {
        super(1);
        this.fragment = roomSettingsFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((HintDialog) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull HintDialog hintDialog) {
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        // Dismissal comes first, so the dialog is gone before the fragment pops.
        hintDialog.dismiss();
        this.fragment.popBackStack();
    }
}
