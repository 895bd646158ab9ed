/*
 * Callback run with a HintDialog that hands control to the static
 * HWS388WRF_V7StyleFragment.resetDevice for the captured fragment. The dialog is only null-checked
 * and is not dismissed here.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class ResetConfirmHandler extends Lambda implements Function1 {
    public final HWS388WRF_V7StyleFragment fragment;

    public ResetConfirmHandler(HWS388WRF_V7StyleFragment hWS388WRF_V7StyleFragment) {
        super(1);
        this.fragment = hWS388WRF_V7StyleFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((HintDialog) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull HintDialog hintDialog) {
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        // resetDevice is static, so the fragment is passed as its argument rather than being the
        // receiver.
        HWS388WRF_V7StyleFragment.resetDevice(this.fragment);
    }
}
