/*
 * Callback for a HintDialog that passes the captured fragment to the static
 * UnitSettingsFragment.saveSettings, without dismissing the dialog or popping the back stack.
 */
package com.lorrotor.homgar.ui.fragment.home;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class UnitHintConfirmHandler extends Lambda implements Function1 {
    public final UnitSettingsFragment fragment;

    public UnitHintConfirmHandler(UnitSettingsFragment unitSettingsFragment) {
        super(1);
        this.fragment = unitSettingsFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((HintDialog) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull HintDialog hintDialog) {
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        // saveSettings is static and receives the fragment as its argument; the dialog stays open
        // unless that method closes it.
        UnitSettingsFragment.saveSettings(this.fragment);
    }
}
