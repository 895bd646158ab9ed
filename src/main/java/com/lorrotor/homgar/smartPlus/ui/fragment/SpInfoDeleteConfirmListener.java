/*
 * Receives the clicked HintDialog, rejects a null argument, then calls the fragment's static
 * saveSettings with the fragment captured at construction. The dialog is not dismissed here,
 * unlike SpInfoExitConfirmListener.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * HintDialog click handler that hands the confirmation to SpInfoSettingsFragment.saveSettings.
 */
public final class SpInfoDeleteConfirmListener extends Lambda implements Function1 {

    public final SpInfoSettingsFragment fragment;

    public SpInfoDeleteConfirmListener(SpInfoSettingsFragment spInfoSettingsFragment) {
        // Arity 1 tells Kotlin's Lambda base that invoke takes one argument, matching Function1.
        super(1);
        this.fragment = spInfoSettingsFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        SpInfoSettingsFragment.saveSettings(this.fragment);
        // Unit.INSTANCE is Kotlin's no-value result for a Function1 that returns nothing.
        return Unit.INSTANCE;
    }
}
