/*
 * Confirm callback for the style screen's HintDialog. After the null check it calls the static
 * TiCoreControllerStyleFragment.saveStyle with its fragment, and it does not dismiss the dialog
 * itself.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TiCoreControllerStyleHintConfirmAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final TiCoreControllerStyleFragment fragment;

    public TiCoreControllerStyleHintConfirmAction(TiCoreControllerStyleFragment tiCoreControllerStyleFragment) {
        super(1);
        this.fragment = tiCoreControllerStyleFragment;
    }

    @Override
    public final Unit invoke(HintDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // saveStyle is static and is given the fragment explicitly.
        TiCoreControllerStyleFragment.saveStyle(this.fragment);
        return Unit.INSTANCE;
    }
}
