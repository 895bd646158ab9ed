/*
 * Stores a numeric callback value as HWG004WRFStyleFragment's alpha and redraws the preview.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class SetIntAndRefreshAction extends Lambda implements Function1 {
    public final HWG004WRFStyleFragment fragment;

    public SetIntAndRefreshAction(HWG004WRFStyleFragment hWG004WRFStyleFragment) {
        super(1);
        this.fragment = hWG004WRFStyleFragment;
    }

    @Override
    public Object invoke(Object obj) {
        // intValue truncates, so 127.9 becomes 127; the field is set before refreshPreview so that
        // the redraw uses the new value.
        this.fragment.alpha = ((Number) obj).intValue();
        this.fragment.refreshPreview();
        return Unit.INSTANCE;
    }
}
