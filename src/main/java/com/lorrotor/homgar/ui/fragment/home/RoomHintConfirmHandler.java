/*
 * Callback for a HintDialog that calls saveRoom on the captured RoomSettingsFragment instance,
 * leaving the dialog open unless saveRoom closes it.
 */
package com.lorrotor.homgar.ui.fragment.home;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class RoomHintConfirmHandler extends Lambda implements Function1 {
    public final RoomSettingsFragment fragment;

    public RoomHintConfirmHandler(RoomSettingsFragment roomSettingsFragment) {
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
        // This is an instance call, unlike the static saveRoom(fragment) used by
        // RoomDeleteConfirmHandler.
        this.fragment.saveRoom();
    }
}
