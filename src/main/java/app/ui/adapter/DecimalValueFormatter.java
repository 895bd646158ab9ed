/*
 * Converts between the picker's integer values and decimal text scaled by ten, over a range from 0
 * up to maxValue.
 */
package app.ui.adapter;

import app.picker.ValueFormatter;

import java.math.BigDecimal;
import kotlin.jvm.internal.Intrinsics;

public final class DecimalValueFormatter extends ValueFormatter {

    public final int maxValue;

    public DecimalValueFormatter(int i) {
        this.maxValue = i;
    }

    // values are kept in tenths
    @Override // format.ValueFormatter
    public final int parseValue(String str) {
        float f;
        Intrinsics.checkNotNullParameter(str, "vale");
        if (str.length() > 0) {
            // For example "2.5" gives 25; the int cast truncates toward zero, so "0.35" gives 3,
            // and non-numeric text throws NumberFormatException.
            f = Float.parseFloat(str) * 10;
        } else {
            f = 0.0f;
        }
        return (int) f;
    }

    @Override // format.ValueFormatter
    public final String formatValue(int i) {
        // Text is produced only when i is at least maxValue and below 1; with maxValue -99 and i
        // -5 this gives -0.5, one decimal with rounding mode 4 (half up), while any other i yields
        // an empty string.
        if (this.maxValue <= i && i < 1) {
            if (i != 0) {
                return String.valueOf(new BigDecimal(i / 10.0d).setScale(1, 4));
            }
            return "0.0";
        }
        return "";
    }

    @Override // format.ValueFormatter
    public final Integer getStartValue() {
        return 0;
    }

    @Override // format.ValueFormatter
    public final Integer getEndValue() {
        return Integer.valueOf(this.maxValue);
    }

    @Override // format.ValueFormatter
    public final String getSampleText() {
        return "-9.9";
    }
}
