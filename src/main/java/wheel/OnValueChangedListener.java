package wheel;

import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker;

/** Told when the user moves a wheel to another value (the texts before and after). */
public interface OnValueChangedListener {
    void onValueChanged(WheelPicker picker, String oldVal, String newVal);
}
