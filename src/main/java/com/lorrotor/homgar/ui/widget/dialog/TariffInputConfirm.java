/*
 * Confirm-click handler of arity one that parses the dialog's input text as a float, passes the
 * result to the callback, and dismisses the dialog.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.fragment.device.TariffItemSettingsTariffAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TariffInputConfirm extends Lambda implements Function1 {
    public final TariffInputDialog.DialogBuilder $dialogBuilder;
    public final Function1<Float, Unit> $callback;

    public TariffInputConfirm(TariffInputDialog.DialogBuilder dialogBuilder, TariffItemSettingsTariffAction callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = callback;
    }

    @Override
    public final Object invoke(Object it) {
        Intrinsics.checkNotNullParameter((View) it, "it");
        try {
            // For example, the text "12.5" yields 12.5f; empty or non-numeric text makes
            // parseFloat throw NumberFormatException, and control moves to the catch.
            this.$callback.invoke(Float.valueOf(Float.parseFloat(this.$dialogBuilder.dialog.inputEdit.getText().toString())));
            this.$dialogBuilder.dialog.dismiss();
        } catch (NumberFormatException e) {
            // The fallback reports 0.0 and still dismisses, so the dialog closes on either path.
            this.$callback.invoke(Float.valueOf(0.0f));
            this.$dialogBuilder.dialog.dismiss();
        }
        return Unit.INSTANCE;
    }
}
