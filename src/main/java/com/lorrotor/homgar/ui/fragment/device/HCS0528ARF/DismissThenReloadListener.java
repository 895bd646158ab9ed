/*
 * Dialog callback for the style screen that ignores its argument. It hands control to the
 * fragment's static onHintConfirmed, and the dialog is not touched here.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS0528ARF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class DismissThenReloadListener extends Lambda implements Function1 {
    public final HCS0528ARFStyleFragment fragment;

    public DismissThenReloadListener(HCS0528ARFStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        HCS0528ARFStyleFragment.onHintConfirmed(this.fragment);
        return Unit.INSTANCE;
    }
}
