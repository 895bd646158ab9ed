/*
 * Formats a signed offset limited to -20..20 for a value picker. Non-negative values get '+'
 * through MiscUtils.concatCharInt, and values outside the range give an empty string. Parsing is a
 * plain Integer.parseInt.
 */
package app.ui.adapter;

import app.dialog.MiscUtils;
import app.picker.ValueFormatter;

public final class SignedOffsetFormat extends ValueFormatter {

    @Override
    public final String getHint() {
        return "+20";
    }

    @Override
    public final Integer getMax() {
        return 20;
    }

    @Override
    public final Integer getMin() {
        return -20;
    }

    @Override
    public final String formatValue(int value) {
        if (value <= getMax().intValue() && value >= getMin().intValue()) {
            return value >= 0 ? MiscUtils.concatCharInt('+', value) : String.valueOf(value);
        }
        return "";
    }

    @Override // app.picker.ValueFormatter
    public final int parseValue(String vale) {
        // Integer.parseInt accepts a leading '+', so "+20" parses to 20. Any other non-digit text
        // throws NumberFormatException.
        return Integer.parseInt(vale);
    }
}
