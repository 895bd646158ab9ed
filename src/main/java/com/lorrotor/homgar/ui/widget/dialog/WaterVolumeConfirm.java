/*
 * Confirm-click handler of arity one that turns the dialog's typed volume into a float and passes
 * it, with the dialog, to the callback. The home's volume unit decides whether the text is used as
 * typed or divided by 0.2642 and rounded, and the dialog type then picks the clamp range and the
 * rounding. Empty text reports 0, and the dialog is not dismissed here.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;

import java.math.BigDecimal;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class WaterVolumeConfirm extends Lambda implements Function1 {
    public final WaterVolumeDialog.DialogBuilder $dialogBuilder;
    public final Function2<WaterVolumeDialog, Float, Unit> $callback;

    public WaterVolumeConfirm(WaterVolumeDialog.DialogBuilder dialogBuilder, Function2<? super WaterVolumeDialog, ? super Float, Unit> callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = (Function2<WaterVolumeDialog, Float, Unit>) callback;
    }

    @Override
    public final Object invoke(Object it) {
        Intrinsics.checkNotNullParameter((View) it, "it");
        CharSequence text = this.$dialogBuilder.dialog.editText.getText();
        Intrinsics.checkNotNullExpressionValue(text, "dialog.editText.text");
        if (text.length() > 0) {
            Home home = Business.INSTANCE.getMHome();
            // Throws if no home is set, before any parsing takes place.
            Intrinsics.checkNotNull(home);
            float value;
            if (home.getVolumeUnit() == 0) {
                value = Float.parseFloat(this.$dialogBuilder.dialog.editText.getText().toString());
            } else {
                // Example: typing 10 gives 10 / 0.2642 ≈ 37.85; type 1 rounds this half-up to 38,
                // and other types round it to one decimal, 37.9.
                float converted = Float.parseFloat(this.$dialogBuilder.dialog.editText.getText().toString()) / 0.2642f;
                if (this.$dialogBuilder.dialog.type == 1) {
                    // Going through String.valueOf keeps the BigDecimal at the float's printed
                    // digits rather than its exact binary value.
                    value = new BigDecimal(String.valueOf(converted)).setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
                } else {
                    value = new BigDecimal(String.valueOf(converted)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                }
            }
            // Clamp and round according to the dialog type
            int type = this.$dialogBuilder.dialog.type;
            Number volume;
            if (type == 1) {
                // Type 1 keeps values in the range 10..65535 and rounds them to a whole number;
                // for example, 5 becomes 10 and 70000 becomes 65535.
                volume = value > 65535.0f ? Float.valueOf(65535.0f)
                        : value < 10.0f ? Float.valueOf(10.0f)
                        : new BigDecimal(String.valueOf(value)).setScale(0, BigDecimal.ROUND_HALF_UP);
            } else if (type == 2) {
                // Type 2 passes the value through with no clamp or rounding.
                volume = value;
            } else {
                // Starts at the lower bound, so any value below 0.3 is reported as 0.3.
                float limited = 0.3f;
                // Type 3 caps at 3999 and every other type caps at 6000; values in range round
                // half-up to one decimal, so 12.34 becomes 12.3.
                if (type == 3) {
                    if (value > 3999.0f) {
                        limited = 3999.0f;
                    } else if (!(value < 0.3f)) {
                        limited = new BigDecimal(String.valueOf(value)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                    }
                    volume = limited;
                } else {
                    if (value > 6000.0f) {
                        limited = 6000.0f;
                    } else if (!(value < 0.3f)) {
                        limited = new BigDecimal(String.valueOf(value)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                    }
                    volume = limited;
                }
            }
            this.$callback.invoke(this.$dialogBuilder.dialog, volume.floatValue());
        } else {
            this.$callback.invoke(this.$dialogBuilder.dialog, 0.0f);
        }
        return Unit.INSTANCE;
    }
}
