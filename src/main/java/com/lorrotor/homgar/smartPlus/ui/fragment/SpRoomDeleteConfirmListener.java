/*
 * On a HintDialog click, checks the argument is not null and calls the static saveRoom for the
 * stored fragment. It returns Unit and leaves the dialog open.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * HintDialog click handler that hands the confirmation to SpRoomSettingsFragment.saveRoom.
 */
public final class SpRoomDeleteConfirmListener extends Lambda implements Function1 {

    public final SpRoomSettingsFragment fragment;

    public SpRoomDeleteConfirmListener(SpRoomSettingsFragment spRoomSettingsFragment) {
        // Arity 1 matches Function1's single argument.
        super(1);
        this.fragment = spRoomSettingsFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // A null dialog throws here, so saveRoom runs only for a real click.
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        SpRoomSettingsFragment.saveRoom(this.fragment);
        return Unit.INSTANCE;
    }
}
