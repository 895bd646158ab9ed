/*
 * Reacts to a colour picked on the ColorDiyView. It stores the hex text in the dialog, unchecks
 * any checked preset font colour button, refreshes the dialog's selection with false, and finally
 * forwards the same text to the listener.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import com.lorrotor.homgar.ui.widget.ColorDiyView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ColorDiyColorListener implements ColorDiyView.OnColorChangedListener {
    public final ColorDiyDialog.DialogBuilder builder;
    public final Function1<String, Unit> listener;

    @Override
    public final void onColorChanged(String colorText) {
        Intrinsics.checkNotNullParameter(colorText, "colorText");
        ColorDiyDialog colorDiyDialog = this.builder.getDialog();
        colorDiyDialog.setColorHex(colorText);
        // -1 is the RadioGroup id for nothing checked, so clearCheck runs only when a preset is
        // selected.
        if (colorDiyDialog.getFontColorGroup().getCheckedRadioButtonId() != -1) {
            this.builder.getDialog().getFontColorGroup().clearCheck();
        }
        this.builder.getDialog().refreshSelection(false);
        this.listener.invoke(colorText);
    }

    public ColorDiyColorListener(ColorDiyDialog.DialogBuilder dialogBuilder, Function1<? super String, ?> listener) {
        this.builder = dialogBuilder;
        this.listener = (Function1<String, Unit>) listener;
    }
}
