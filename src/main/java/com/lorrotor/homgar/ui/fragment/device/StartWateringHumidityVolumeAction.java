/*
 * Runs when the water volume dialog reports a value: it writes the volume into the fragment,
 * formats it for tvVolume and only then dismisses the dialog. Zero shows a "none" label. Otherwise
 * the home's volume unit picks litres (unit 0) or a gallon conversion, and whole numbers print
 * without decimals.
 */
package com.lorrotor.homgar.ui.fragment.device;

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

/**
 * Stores the chosen water volume and shows it in litres or, capped at 15, in gallons.
 */
public final class StartWateringHumidityVolumeAction extends Lambda implements Function2 {
    public final StartWateringHumidityFragment this$0;

    public StartWateringHumidityVolumeAction(StartWateringHumidityFragment startWateringHumidityFragment) {
        super(2);
        this.this$0 = startWateringHumidityFragment;
    }

    @Override
    public final Object invoke(Object dialogArg, Object volumeArg) {
        String str;
        WaterVolumeDialog dialog = (WaterVolumeDialog) dialogArg;
        float volume = ((Number) volumeArg).floatValue();
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        this.this$0.waterVolume = volume;
        TextView tvVolume = this.this$0.tvVolume;
        if (tvVolume != null) {
            // This is an exact float comparison, so any non-zero volume, however small, takes the
            // formatting branches.
            if (this.this$0.waterVolume == 0.0f) {
                str = TextManager.lookup.getText(StringKey.DEVICE_BAT_NONE);
            } else {
                Home mHome = Business.INSTANCE.getMHome();
                // A null home falls through to the gallon branch, as does any unit other than 0.
                if (mHome != null && mHome.getVolumeUnit() == 0) {
                    // The value equals its floor only when it has no fraction: 12.0 prints as
                    // "12", while 12.35 goes to the rounded branch.
                    if (this.this$0.waterVolume == ((float) Math.floor((double) this.this$0.waterVolume))) {
                        str = AppUtils.appendMappedName(TextManager.lookup, StringKey.UNIT_CAPACITY_L, new StringBuilder().append((int) this.this$0.waterVolume));
                    } else {
                        // setScale(1, 4) rounds half-up to one decimal, and going through
                        // String.valueOf keeps the float's printed digits, so 12.35f becomes 12.4.
                        str = AppUtils.appendMappedName(TextManager.lookup, StringKey.UNIT_CAPACITY_L, new StringBuilder().append(new BigDecimal(String.valueOf(this.this$0.waterVolume)).setScale(1, 4)));
                    }
                } else {
                    // Litres times 0.2642 gives gallons, rounded half-up to one decimal: 10 litres
                    // gives about 2.642, shown as 2.6.
                    float volume2 = new BigDecimal(String.valueOf(((float) 0.2642d) * this.this$0.waterVolume)).setScale(1, 4).floatValue();
                    // The cap applies only to the displayed text, and waterVolume keeps the
                    // uncapped value: 100 litres (26.4 gal) shows as 15.
                    if (volume2 > 15.0f) {
                        volume2 = 15.0f;
                    }
                    if (volume2 == ((float) Math.floor((double) volume2))) {
                        str = AppUtils.appendMappedName(TextManager.lookup, StringKey.UNIT_CAPACITY_GAL, new StringBuilder().append((int) volume2));
                    } else {
                        str = AppUtils.appendMappedName(TextManager.lookup, StringKey.UNIT_CAPACITY_GAL, new StringBuilder().append(new BigDecimal(String.valueOf(volume2)).setScale(1, 4)));
                    }
                }
            }
            tvVolume.setText(str);
            // The dialog is dismissed only after the text is set, and a null tvVolume throws
            // before the dialog closes.
            dialog.dismiss();
            return Unit.INSTANCE;
        }
        // This is reached only when tvVolume is null, and waterVolume has already been updated by
        // then.
        Intrinsics.throwUninitializedPropertyAccessException("tvVolume");
        throw null;
    }
}
