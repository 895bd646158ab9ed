/*
 * Checks the tariff typed into a TariffInputDialog after each edit, then enables or disables the
 * confirm button and colours it to match. Input is accepted when it parses as a float no greater
 * than 1677. A decimal part, once its trailing zeros are dropped, may have at most four places.
 * Text that cannot be parsed disables the button.
 */
package app.dialog;

import android.text.Editable;
import android.text.TextWatcher;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.ui.widget.dialog.TariffInputDialog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TariffInputTextWatcher implements TextWatcher {
    public final TariffInputDialog dialog;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        Intrinsics.checkNotNullParameter(s, "s");

        try {

                this.dialog.confirmButton.setEnabled(true);
                // Example: "1677" passes and "1677.5" fails. parseFloat also accepts "1e3", which
                // has no dot and so passes.
                if (Float.parseFloat(s.toString()) > 1677.0F) {
                    this.dialog.confirmButton.setEnabled(false);
                } else {
                    String text = s.toString();
                    if (StringsKt.contains((CharSequence)text, ".", false)) {
                        int dotIndex = StringsKt.indexOf((CharSequence)text, ".", 0, false);
                        int length = text.length();
                        int lastIndex;
                        // Strip trailing zeros, then allow at most 4 decimal places
                        while(true) {
                            lastIndex = length - 1;
                            // Trimming stops at the dot, so "3.000" becomes "3." and counts as
                            // zero decimal places.
                            if (lastIndex <= dotIndex) {
                                break;
                            }
                            String lastChar = text.substring(lastIndex, lastIndex + 1);
                            Intrinsics.checkNotNullExpressionValue(lastChar, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                            if (!Intrinsics.areEqual(lastChar, "0")) {
                                break;
                            }

                            text = text.substring(0, lastIndex);
                            Intrinsics.checkNotNullExpressionValue(text, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                            length = text.length();
                        }

                        // Example: "2.50000" trims to "2.5", where 2 - 1 = 1, so the button is
                        // enabled. "0.123450" trims to "0.12345", where 6 - 1 = 5, so it is
                        // disabled.
                        this.dialog.confirmButton.setEnabled(lastIndex - dotIndex <= 4);
                    } else {
                        this.dialog.confirmButton.setEnabled(true);
                    }
                }

        }  catch (NumberFormatException nfe) {
            // Empty or non-numeric text ends up here and disables the button.
            this.dialog.confirmButton.setEnabled(false);
        }

        // The colour follows the final enabled state from every branch, including the exception
        // path.
        this.dialog.confirmButton.setTextColor(this.dialog.confirmButton.isEnabled() ? this.dialog.getContext().getColor(R.color.color_606060) : this.dialog.getContext().getColor(R.color.text_color_gray));
    }

    public TariffInputTextWatcher(TariffInputDialog dialog1) {
        this.dialog = dialog1;
    }
}
