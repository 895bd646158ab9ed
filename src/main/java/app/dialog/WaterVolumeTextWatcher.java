/*
 * Validates the water-volume entry on every edit and enables or disables the dialog's confirm text
 * to match. Only afterTextChanged does any work: it parses the text as a float, rounds it to one
 * decimal unless the home's volume unit is 0, and requires it to lie between 0 and the dialog's
 * maxVolume.
 */
package app.dialog;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog;

import java.math.BigDecimal;

/**
 * 用水量视图  --- 输入监听
 */
public final class WaterVolumeTextWatcher implements TextWatcher {
    public final WaterVolumeDialog dialog;

    public WaterVolumeTextWatcher(WaterVolumeDialog waterVolumeDialog) {
        dialog = waterVolumeDialog;
    }

    @Override
    public void beforeTextChanged(@org.jetbrains.annotations.NotNull CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(@org.jetbrains.annotations.NotNull CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(@org.jetbrains.annotations.NotNull Editable s) {
        String water = s.toString();
        TextView confirmText = dialog.confirmText;
        // 空输入时保持可用；非法或超出范围时不可用
        boolean valid = true;
        if (water.length() > 0) {
            try {
                Home home = Business.INSTANCE.getMHome();
                float value;
                // A missing home takes the rounding branch. Rounding uses scale 1 with mode 4,
                // BigDecimal's ROUND_HALF_UP, e.g. "10.05" becomes 10.1, and going through
                // String.valueOf keeps the float's short decimal form.
                if (home != null && home.getVolumeUnit() == 0) {
                    value = Float.parseFloat(water);
                } else {
                    value = Float.parseFloat(water);
                    BigDecimal bd = new BigDecimal(String.valueOf(value));
                    value = bd.setScale(1, 4).floatValue();
                }

                // Both bounds are inclusive: with maxVolume 10, "10.04" passes as 10.0 in the
                // rounding branch but fails unrounded when the unit is 0.
                if (value > dialog.maxVolume || value < 0.0F) {
                    valid = false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                valid = false;
            }
        }

        confirmText.setEnabled(valid);
        TextView confirm = dialog.confirmText;
        // The color follows the isEnabled state just set, so the text turns gray exactly when the
        // value is rejected.
        confirm.setTextColor(confirm.isEnabled() ? dialog.context.getColor(R.color.color_606060) : dialog.context.getColor(R.color.text_color_gray));
    }
}
