package app.picker;

import com.lorrotor.homgar.ui.widget.WheelPicker.WheelAdapter;

/**
 * A wheel's values as numbers: formatValue gives the text of a value, parseValue the value of a
 * text. The range and the sample text come either as getMin/getMax/getHint or as
 * getStartValue/getEndValue/getSampleText; a subclass answers one of the two sets. A null bound
 * leaves that side open.
 */
public abstract class ValueFormatter implements WheelAdapter {
    public abstract String formatValue(int value);

    public abstract int parseValue(String vale);

    public String getHint() {
        return getSampleText();
    }

    public Integer getMax() {
        return getEndValue();
    }

    public Integer getMin() {
        return getStartValue();
    }

    public String getSampleText() {
        return "";
    }

    public Integer getEndValue() {
        return null;
    }

    public Integer getStartValue() {
        return null;
    }

    @Override
    public final String textAt(int position) {
        return formatValue(position);
    }

    @Override
    public final int positionOf(String text) {
        return parseValue(text);
    }

    @Override
    public final String sampleText() {
        return getHint();
    }

    @Override
    public final Integer maxPosition() {
        return getMax();
    }

    @Override
    public final Integer minPosition() {
        return getMin();
    }
}
