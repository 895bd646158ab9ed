/*
 * Callback for a HintDialog that forwards to CurrencySettingsFragment.Companion.saveCurrency with
 * the captured fragment. Unlike CurrencyDismissHandler it neither dismisses the dialog nor pops
 * the back stack, so the dialog stays open unless saveCurrency closes it.
 */
package com.lorrotor.homgar.ui.fragment.home;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class CurrencyHintConfirmHandler extends Lambda implements Function1 {
    public final CurrencySettingsFragment fragment;

    public CurrencyHintConfirmHandler(CurrencySettingsFragment currencySettingsFragment) {
        super(1);
        this.fragment = currencySettingsFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((HintDialog) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull HintDialog hintDialog) {
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        // saveCurrency is reached through the companion and receives the fragment as its argument.
        CurrencySettingsFragment.Companion.saveCurrency(this.fragment);
    }
}
