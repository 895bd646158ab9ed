/*
 * Value formatter with two modes chosen at construction. Mode 0 shows a signed offset limited to
 * -100..100. Any other mode shows a percentage in steps of ten, with no min or max reported. A
 * value outside a mode's accepted range formats as an empty string.
 */
package app.ui.adapter;

import app.dialog.MiscUtils;
import app.picker.ValueFormatter;

public final class ScaledOffsetFormat extends ValueFormatter {

    public final int mode;

    public ScaledOffsetFormat(int i) {
        this.mode = i;
    }

    @Override
    public final String getHint() {
        switch (this.mode) {
            case 0:
                return "+20";
            default:
                return "200%";
        }
    }

    @Override
    public final Integer getMax() {
        switch (this.mode) {
            case 0:
                return 100;
            default:
                return null;
        }
    }

    @Override
    public final Integer getMin() {
        switch (this.mode) {
            case 0:
                return -100;
            default:
                return null;
        }
    }

    @Override
    public final String formatValue(int value) {
        switch (this.mode) {
            case 0:
                // In mode 0, non-negative values go through MiscUtils.concatCharInt with '+',
                // negatives use String.valueOf (-5 gives "-5"), and 101 gives "".
                return (value > getMax().intValue() || value < getMin().intValue()) ? "" : value >= 0 ? MiscUtils.concatCharInt('+', value) : String.valueOf(value);
            default:
                // Only values 1..20 are shown, multiplied by ten: 20 gives "200%", while 0 or 21
                // gives "".
                return (1 <= value && value < 21) ? value * 10 + "%" : "";
        }
    }

    @Override // app.picker.ValueFormatter
    public final int parseValue(String vale) {
        switch (this.mode) {
            case 0:
                return Integer.parseInt(vale);
            default:
                // Reverses the times-ten display: "150" gives 15. The text must hold digits only,
                // since a trailing % makes parseInt throw.
                return Integer.parseInt(vale) / 10;
        }
    }
}
