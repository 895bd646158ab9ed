/*
 * Callback for a HintDialog that passes the captured fragment to the static
 * TimezoneFragment.saveTimezone, without dismissing the dialog or popping the back stack.
 */
package com.lorrotor.homgar.ui.fragment.home;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class TimezoneHintConfirmHandler extends Lambda implements Function1 {
    public final TimezoneFragment fragment;

    public TimezoneHintConfirmHandler(TimezoneFragment timezoneFragment) {
        super(1);
        this.fragment = timezoneFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((HintDialog) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull HintDialog hintDialog) {
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        // saveTimezone is static, so the fragment is its argument; the dialog stays open unless
        // that method closes it.
        TimezoneFragment.saveTimezone(this.fragment);
    }
}
