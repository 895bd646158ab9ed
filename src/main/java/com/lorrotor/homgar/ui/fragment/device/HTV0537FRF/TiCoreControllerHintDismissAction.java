/*
 * Dismiss-path callback for the settings screen's HintDialog. It closes the dialog and then calls
 * popBackStack on the fragment, and it never calls saveSettings.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TiCoreControllerHintDismissAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final TiCoreControllerSettingsFragment fragment;

    public TiCoreControllerHintDismissAction(TiCoreControllerSettingsFragment tiCoreControllerSettingsFragment) {
        super(1);
        this.fragment = tiCoreControllerSettingsFragment;
    }

    @Override
    public final Unit invoke(HintDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // The dialog is dismissed first, so it is closed before the fragment's back stack is
        // popped.
        it.dismiss();
        this.fragment.popBackStack();
        return Unit.INSTANCE;
    }
}
