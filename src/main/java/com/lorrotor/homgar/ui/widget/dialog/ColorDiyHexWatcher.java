/*
 * Watches the hex text field of the colour dialog and applies codes typed into it. The text is
 * uppercased; once it is exactly six characters and differs from the dialog's current hex, any
 * checked preset is unchecked, the hex is stored and the selection refreshed. The picker's marker
 * is then reset to 0,0 and redrawn, and the listener receives the code.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.text.Editable;
import android.text.TextWatcher;

import com.lorrotor.homgar.ui.widget.ColorDiyView;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ColorDiyHexWatcher implements TextWatcher {
    public final ColorDiyDialog.DialogBuilder builder;
    public final Function1<String, Unit> listener;

    @Override
    public final void afterTextChanged(Editable editable) {
        Intrinsics.checkNotNullParameter(editable, "s");
        String string = editable.toString();
        // Locale.ENGLISH keeps the uppercasing independent of the device locale, so "ff00aa"
        // becomes "FF00AA" and compares equal to a stored uppercase value.
        Locale locale = Locale.ENGLISH;
        Intrinsics.checkNotNullExpressionValue(locale, "ENGLISH");
        String upperCase = string.toUpperCase(locale);
        Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase(locale)");
        // only a complete six-digit hex code that differs from the current one is applied
        if (upperCase.length() == 6 && !Intrinsics.areEqual(upperCase, this.builder.getDialog().getColorHex())) {
            if (this.builder.getDialog().getFontColorGroup().getCheckedRadioButtonId() != -1) {
                this.builder.getDialog().getFontColorGroup().clearCheck();
            }
            ColorDiyDialog colorDiyDialog = this.builder.getDialog();
            colorDiyDialog.setColorHex(upperCase);
            colorDiyDialog.refreshSelection(false);
            ColorDiyView colorDiyView = this.builder.getDialog().getColorDiyView();
            // The marker goes back to 0,0, and postInvalidate asks the view to redraw on the UI
            // thread.
            colorDiyView.markX = 0.0f;
            colorDiyView.markY = 0.0f;
            colorDiyView.postInvalidate();
            this.listener.invoke(upperCase);
        }
    }

    /**
     * Required by TextWatcher but left empty; all the work happens in afterTextChanged, once the
     * edit is in place.
     */
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public ColorDiyHexWatcher(ColorDiyDialog.DialogBuilder dialogBuilder, Function1<? super String, ?> listener) {
        this.builder = dialogBuilder;
        this.listener = (Function1<String, Unit>) listener;
    }
}
