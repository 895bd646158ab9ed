/*
 * Confirm callback for a HintDialog. It rejects a null dialog, then calls saveChanges on the
 * HIS019WRF_V3StyleFragment it was built with, passing that same fragment, and returns Unit.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HIS019WRF_V3HintConfirmAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final HIS019WRF_V3StyleFragment fragment;

    public HIS019WRF_V3HintConfirmAction(HIS019WRF_V3StyleFragment fragment) {
        // Arity 1 matches the single HintDialog parameter of invoke.
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(HintDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
        this.fragment.saveChanges(this.fragment);
        return Unit.INSTANCE;
    }
}
