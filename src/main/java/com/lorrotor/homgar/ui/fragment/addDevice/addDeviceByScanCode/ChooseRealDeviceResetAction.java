/*
 * Puts the device-choice screen into its "none found" search state. It is run as a Context
 * extension, as the parameter name $this$runOnUiThread shows. It sets the status text, stops the
 * status icon's animation and swaps its image. It also shows the retry button and turns auto mode
 * off. It resets both the checkbox and the label's selected state and text.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrotor.homgar.R;

import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.ViewUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ChooseRealDeviceResetAction extends Lambda implements Function1 {
    public final ChooseRealDeviceFragment fragment;

    public ChooseRealDeviceResetAction(ChooseRealDeviceFragment chooseRealDeviceFragment) {
        super(1);
        this.fragment = chooseRealDeviceFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object o) {
        Intrinsics.checkNotNullParameter((Context) o, "$this$runOnUiThread");
        TextView tvSearchStatus = this.fragment.tvSearchStatus;
        // Each nullable view is skipped when absent. btnRetry is the exception: it is
        // late-initialized and throws when unset.
        if (tvSearchStatus != null) {
            ViewUtilsKt.setTextFromResult(TextManager.Companion, StringKey.AUTO_PAIRING_SEARCH_NONE, tvSearchStatus);
        }
        View ivSearchStatus = this.fragment.ivSearchStatus;
        if (ivSearchStatus != null) {
            // Clears any running animation on the icon before the static image is set.
            ivSearchStatus.clearAnimation();
        }
        ImageView ivSearchStatus2 = this.fragment.ivSearchStatus;
        if (ivSearchStatus2 != null) {
            ivSearchStatus2.setImageResource(R.mipmap.img_nofound_bt_hint);
        }
        View btnRetry = this.fragment.btnRetry;
        // The text and icon updates above have already been applied when this throws.
        if (btnRetry == null) {
            Intrinsics.throwUninitializedPropertyAccessException("btnRetry");
            throw null;
        }
        // 0 is View.VISIBLE.
        btnRetry.setVisibility(0);
        CompoundButton cbAuto = this.fragment.cbAuto;
        if (cbAuto != null) {
            // If the box was checked, CompoundButton calls any attached OnCheckedChangeListener
            // here.
            cbAuto.setChecked(false);
        }
        TextView tvAuto = this.fragment.tvAuto;
        if (tvAuto != null) {
            tvAuto.setSelected(false);
        }
        // The label is read from the fragment again, so a label set meanwhile still gets its text.
        TextView tvAuto2 = this.fragment.tvAuto;
        if (tvAuto2 != null) {
            ViewUtilsKt.setTextFromResult(TextManager.Companion, StringKey.BUTTON_AUTO_PAIRING_TEXT, tvAuto2);
        }
        return Unit.INSTANCE;
    }
}
