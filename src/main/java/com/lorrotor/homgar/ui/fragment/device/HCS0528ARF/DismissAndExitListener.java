/*
 * Dialog callback for the style screen. It closes the HintDialog it receives, then pops the
 * fragment off the back stack.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS0528ARF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class DismissAndExitListener extends Lambda implements Function1 {
    public final HCS0528ARFStyleFragment fragment;

    public DismissAndExitListener(HCS0528ARFStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog it = (HintDialog) o;
        // The dismiss comes before the pop, so the dialog is closed while its fragment is still on
        // the stack.
        it.dismiss();
        this.fragment.popBackStack();
        return Unit.INSTANCE;
    }
}
