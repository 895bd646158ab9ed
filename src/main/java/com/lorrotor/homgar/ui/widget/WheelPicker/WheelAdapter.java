package com.lorrotor.homgar.ui.widget.WheelPicker;

/**
 * What a WheelPicker shows: the text of each position, the position of a text, and the range of
 * positions (null on a side means the wheel does not stop there).
 */
public interface WheelAdapter {
    String textAt(int position);

    int positionOf(String text);

    /** The longest text the wheel shows, for its width. */
    String sampleText();

    Integer maxPosition();

    Integer minPosition();
}
