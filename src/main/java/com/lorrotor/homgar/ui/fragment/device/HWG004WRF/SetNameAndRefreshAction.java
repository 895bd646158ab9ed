/*
 * Stores a string callback value as HWG004WRFStyleFragment's textColor and redraws the preview
 * with it.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class SetNameAndRefreshAction extends Lambda implements Function1 {
    public final HWG004WRFStyleFragment fragment;

    public SetNameAndRefreshAction(HWG004WRFStyleFragment hWG004WRFStyleFragment) {
        super(1);
        this.fragment = hWG004WRFStyleFragment;
    }

    @Override
    public Object invoke(Object obj) {
        String str = (String) obj;
        // The string is stored as given, null included, and it is set before refreshPreview so
        // that the redraw picks it up.
        this.fragment.textColor = str;
        this.fragment.refreshPreview();
        return Unit.INSTANCE;
    }
}
