/*
 * A one-argument callback bound to an HWG004WRFStyleFragment. invoke never reads what the caller
 * passes, so null is accepted, and it returns Unit after handing the fragment to the companion.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Ignores its argument and saves the fragment's current style settings (saveStyle).
 */
public final class DismissAndRefreshAction extends Lambda implements Function1 {
    public final HWG004WRFStyleFragment fragment;

    public DismissAndRefreshAction(HWG004WRFStyleFragment hWG004WRFStyleFragment) {
        super(1);
        this.fragment = hWG004WRFStyleFragment;
    }

    @Override
    public Object invoke(Object obj) {
        HWG004WRFStyleFragment.Companion.saveStyle(this.fragment);
        return Unit.INSTANCE;
    }
}
