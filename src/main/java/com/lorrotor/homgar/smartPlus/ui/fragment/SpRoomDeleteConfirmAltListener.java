/*
 * Takes the clicked HintDialog, rejects null, and forwards the fragment captured at construction
 * to the static saveRoom. The dialog is left open here; closing it, if needed, is outside this
 * callback.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Behaves exactly like SpRoomDeleteConfirmListener: it passes the confirmation to
 * SpRoomSettingsFragment.saveRoom.
 */
public final class SpRoomDeleteConfirmAltListener extends Lambda implements Function1 {

    public final SpRoomSettingsFragment fragment;

    public SpRoomDeleteConfirmAltListener(SpRoomSettingsFragment spRoomSettingsFragment) {
        // Arity 1 matches the single HintDialog argument of Function1.
        super(1);
        this.fragment = spRoomSettingsFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The cast fails on a non-HintDialog argument; the null check throws for a null one before
        // saveRoom is reached.
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        SpRoomSettingsFragment.saveRoom(this.fragment);
        return Unit.INSTANCE;
    }
}
