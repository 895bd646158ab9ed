package app.picker;

import com.lorrotor.homgar.ui.widget.WheelPicker.WheelAdapter;

/**
 * A wheel's values as numbers, with its range as getMinValue/getMaxValue (null leaves that side
 * open) and its widest text as getSampleText.
 */
public abstract class PickerValueFormatter implements WheelAdapter {
    public abstract String formatValue(int value);

    public abstract int parseValue(String vale);

    public abstract String getSampleText();

    public abstract Integer getMaxValue();

    public abstract Integer getMinValue();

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
        return getSampleText();
    }

    @Override
    public final Integer maxPosition() {
        return getMaxValue();
    }

    @Override
    public final Integer minPosition() {
        return getMinValue();
    }
}
