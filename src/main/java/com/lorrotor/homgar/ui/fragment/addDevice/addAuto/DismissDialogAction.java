/*
 * Dialog callback that closes the fragment's stored hintDialog and drops the reference, ignoring
 * the HintDialog it is given.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addAuto;

import android.app.Dialog;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class DismissDialogAction extends Lambda implements Function1 {
    public final AddAutoMainFragment this$0;

    public DismissDialogAction(AddAutoMainFragment addAutoMainFragment) {
        super(1);
        this.this$0 = addAutoMainFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((HintDialog) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(HintDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
        Dialog dialog = this.this$0.hintDialog;
        // hintDialog is read afresh before each call and may be null, in which case that step is
        // skipped.
        if (dialog != null) {
            dialog.dismiss();
        }
        Dialog dialog2 = this.this$0.hintDialog;
        if (dialog2 != null) {
            dialog2.cancel();
        }
        // Clearing the field makes a second invocation do nothing.
        this.this$0.hintDialog = null;
    }
}
