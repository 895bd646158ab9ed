/*
 * Handles the value chosen in the water-volume dialog on the HCS008FRF warning screen. It stores
 * the value as a whole number in the fragment's warningValue and writes it to the usage text in
 * litres or US gallons, depending on the home's volume unit. It then rebuilds the warning hint by
 * filling the template's placeholders from the duration and usage views before closing the dialog.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS008FRF;

import android.widget.TextView;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog;

import app.helpers.AppUtils;
import text.StringKey;
import app.text.TextManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.math.BigDecimal;
import kotlin.text.StringsKt;

public final class WaterVolumeListener extends Lambda implements Function2 {
    public final HCS008FRFWarningFragment fragment;

    @Override
    public final Object invoke(Object dialogArg, Object valueArg) {
        WaterVolumeDialog dialog = (WaterVolumeDialog) dialogArg;
        float value = ((Number) valueArg).floatValue();
        Intrinsics.checkNotNullParameter(dialog, "dialog");

        HCS008FRFWarningFragment warningFragment = this.fragment;
        // The float is truncated toward zero, so 12.7 becomes 12.
        warningFragment.warningValue = (int) value;
        TextView usageView = warningFragment.tvUsageValue;
        // A null view here makes the Kotlin intrinsic throw, so the throw null after it is never
        // reached.
        if (usageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvUsageValue");
            throw null;
        }

        Home home = Business.INSTANCE.getMHome();
        String usageText;
        // Unit 0 shows litres; any other unit, or no current home, falls through to gallons.
        if (home != null && home.getVolumeUnit() == 0) {
            StringBuilder builder = new StringBuilder().append(this.fragment.warningValue);
            usageText = AppUtils.appendMappedName(TextManager.Companion, StringKey.UNIT_CAPACITY_L, builder);
        } else {
            // Litres converted to US gallons
            float gallons = new BigDecimal(String.valueOf(this.fragment.warningValue * 0.2642F)).setScale(0, 4).floatValue();
            // A whole gallon figure is appended as an int, so 3.0 is shown as 3 before the unit.
            if (gallons == (float) Math.floor(gallons)) {
                StringBuilder builder = new StringBuilder().append((int) gallons);
                usageText = AppUtils.appendMappedName(TextManager.Companion, StringKey.UNIT_CAPACITY_GAL, builder);
            } else {
                StringBuilder builder = new StringBuilder()
                        .append(new BigDecimal(String.valueOf(gallons)).setScale(0, 4));
                usageText = AppUtils.appendMappedName(TextManager.Companion, StringKey.UNIT_CAPACITY_GAL, builder);
            }
        }
        usageView.setText(usageText);

        HCS008FRFWarningFragment hintFragment = this.fragment;
        TextView hintView = hintFragment.tvWarningHint;
        if (hintView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvWarningHint");
            throw null;
        }
        String template = hintFragment.warningHintTemplate;
        TextView durationView = hintFragment.tvDurationValue;
        if (durationView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvDurationValue");
            throw null;
        }
        // The duration text fills [detection_cycle] and the usage text just written fills
        // [water_usage]. The usage view must therefore be updated before this step.
        String hint = StringsKt.replace(template, "[detection_cycle]", durationView.getText().toString(), false);
        TextView currentUsageView = this.fragment.tvUsageValue;
        if (currentUsageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvUsageValue");
            throw null;
        }
        hintView.setText(StringsKt.replace(hint, "[water_usage]", currentUsageView.getText().toString(), false));
        dialog.dismiss();
        return Unit.INSTANCE;
    }

    public WaterVolumeListener(HCS008FRFWarningFragment fragment) {
        super(2);
        this.fragment = fragment;
    }
}
