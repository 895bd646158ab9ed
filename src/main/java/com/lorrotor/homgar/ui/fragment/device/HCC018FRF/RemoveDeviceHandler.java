/*
 * Confirm callback for a hint dialog on the HCC018FRF settings screen. It checks the dialog for
 * null and then passes the fragment to its static saveSettings; the dialog is not dismissed here.
 */
package com.lorrotor.homgar.ui.fragment.device.HCC018FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RemoveDeviceHandler extends Lambda implements Function1 {
    public final HCC018FRFSettingsFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        HintDialog hintDialog = (HintDialog) obj;
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        HCC018FRFSettingsFragment.saveSettings(this.fragment);
        return Unit.INSTANCE;
    }

    public RemoveDeviceHandler(HCC018FRFSettingsFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
