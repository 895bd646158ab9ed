/*
 * String callback that rejects null, stores the value as the style fragment's textColor and then
 * calls refreshView.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TiCoreControllerStyleStringUpdater extends Lambda<Unit> implements Function1<String, Unit> {
    public final TiCoreControllerStyleFragment fragment;

    public TiCoreControllerStyleStringUpdater(TiCoreControllerStyleFragment tiCoreControllerStyleFragment) {
        super(1);
        this.fragment = tiCoreControllerStyleFragment;
    }

    @Override
    public final Unit invoke(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // Written before refreshView is called, so any read of textColor inside that call sees
        // this value.
        this.fragment.textColor = it;
        this.fragment.refreshView();
        return Unit.INSTANCE;
    }
}
