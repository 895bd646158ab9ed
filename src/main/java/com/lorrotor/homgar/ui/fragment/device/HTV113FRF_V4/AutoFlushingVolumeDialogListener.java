/*
 * Applies a water volume chosen in a WaterVolumeDialog to the auto-flushing fragment. The value is
 * stored in the fragment's volume field, formatted for the home's volume unit, shown in
 * volumeText, and then the dialog is closed. The unit comes from Business.INSTANCE.getMHome():
 * unit 0 gives litres, and any other unit, or no home at all, gives gallons.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4;

import android.widget.TextView;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog;

import java.math.BigDecimal;

import app.helpers.AppUtils;
import text.StringKey;
import app.text.TextManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AutoFlushingVolumeDialogListener extends Lambda<Unit> implements Function2<WaterVolumeDialog, Float, Unit> {
    public final HTV113FRF_V4AutoFlushingFragment fragment;
    public AutoFlushingVolumeDialogListener(HTV113FRF_V4AutoFlushingFragment fragment) {
        super(2);
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(WaterVolumeDialog dialog, Float value) {
        WaterVolumeDialog dialog2 = dialog;
        float newVolume = value;
        Intrinsics.checkNotNullParameter(dialog2, "dialog");
        // The volume is stored before volumeText is checked, so the value is kept even if the
        // label step throws.
        fragment.volume = newVolume;
        TextView textView = fragment.volumeText;
        // An unset volumeText raises Kotlin's UninitializedPropertyAccessException; the throw null
        // after it is never reached.
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvVolume");
            throw null;
        }
        Home home = Business.INSTANCE.getMHome();
        String text;
        if (home != null && home.getVolumeUnit() == 0) {
            float f = fragment.volume;
            // Whole numbers keep Float's own text, so 10 shows as "10.0". Other values are rounded
            // to one decimal with BigDecimal rounding mode 4 (HALF_UP), so 2.35 becomes "2.4".
            if (f == ((float) Math.floor(f))) {
                StringBuilder builder = new StringBuilder().append(fragment.volume);
                text = AppUtils.appendMappedName(TextManager.instance, StringKey.UNIT_CAPACITY_L, builder);
            } else {
                StringBuilder builder = new StringBuilder().append(new BigDecimal(String.valueOf(fragment.volume)).setScale(1, 4));
                text = AppUtils.appendMappedName(TextManager.instance, StringKey.UNIT_CAPACITY_L, builder);
            }
        } else {
            // litres converted to gallons
            float gallons = new BigDecimal(String.valueOf(fragment.volume * 0.2642f)).setScale(1, 4).floatValue();
            // Going through String.valueOf rounds the float's decimal text rather than its binary
            // value: 10 L gives 2.642, which rounds HALF_UP to 2.6.
            StringBuilder builder = new StringBuilder().append(gallons);
            text = AppUtils.appendMappedName(TextManager.instance, StringKey.UNIT_CAPACITY_GAL, builder);
        }
        textView.setText(text);
        // The dialog is dismissed only after the label has been set, so a failure above leaves it
        // open.
        dialog2.dismiss();
        return Unit.INSTANCE;
    }
}
