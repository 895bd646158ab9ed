/*
 * One-argument callback for the controller settings screen that takes a HintDialog, checks it is
 * non-null and then hands the fragment to the static saveSettings. The dialog itself is not
 * dismissed here.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ControllerSettingsConfirmListener extends Lambda implements Function1 {
    public final ControllerSettingsFragment fragment;

    public ControllerSettingsConfirmListener(ControllerSettingsFragment controllerSettingsFragment) {
        super(1);
        this.fragment = controllerSettingsFragment;
    }

    @Override
    public final Object invoke(Object o) {
        Intrinsics.checkNotNullParameter((HintDialog) o, "it");
        // saveSettings is static and takes the fragment as its argument, so whatever it saves
        // comes from that fragment's own state.
        ControllerSettingsFragment.saveSettings(this.fragment);
        return Unit.INSTANCE;
    }
}
