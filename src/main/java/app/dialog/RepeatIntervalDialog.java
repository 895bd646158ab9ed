/*
 * Bottom sheet for choosing a repeat interval in days from a wheel picker. The constructor lays
 * out the window, binds and labels the views, and preselects initialValue on the wheel. Only the
 * cancel button gets a handler here, and that handler just dismisses. confirmButton and dayPicker
 * are public, and WheelConfirmListener is the handler that reads dayPicker after dismissing.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.ViewUtilsKt;
import com.lorrotor.homgar.R;
import com.lorrotor.homgar.ui.widget.WheelPicker.WheelPicker;
import com.lorrotor.homgar.ui.widget.dialog.BaseDialog;
import kotlin.jvm.internal.Intrinsics;
import app.ui.ClickBinder;

public final class RepeatIntervalDialog extends BaseDialog {

    public final TextView cancelButton;

    public final TextView confirmButton;

    public final TextView everyText;

    public final TextView chooseTypeText;

    /**
     * The wheel is driven by text: values go in as strings and the current item comes back as a
     * string.
     */
    public final WheelPicker dayPicker;

    public RepeatIntervalDialog(Context context, int initialValue) {
        super(context);

        this.setContentView(R.layout.dialog_repeat_interval);
        Window window = this.getWindow();
        if (window != null) {
            // 80 is Gravity.BOTTOM; the width and height set below are MATCH_PARENT (-1) and
            // WRAP_CONTENT (-2), and they apply only once written back through setAttributes.
            window.setGravity(80);
        }

        window = this.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.dialog_animation);
        }

        window = this.getWindow();
        WindowManager.LayoutParams layoutParams = null;
        if (window != null) {
            layoutParams = window.getAttributes();
        }

        if (layoutParams != null) {
            layoutParams.width = -1;
        }

        if (layoutParams != null) {
            layoutParams.height = -2;
        }

        window = this.getWindow();
        if (window != null) {
            window.setAttributes(layoutParams);
        }

        // Setup views using findViewById
        View btnCancel = this.findViewById(R.id.btnCancel);
        // Each lookup throws during construction if the layout lacks the view.
        Intrinsics.checkNotNullExpressionValue(btnCancel, "findViewById(R.id.btnCancel)");
        this.cancelButton = (TextView) btnCancel;

        View btnConfirm = this.findViewById(R.id.btnConfirm);
        Intrinsics.checkNotNullExpressionValue(btnConfirm, "findViewById(R.id.btnConfirm)");
        this.confirmButton = (TextView) btnConfirm;

        View tvEvery = this.findViewById(R.id.tvEvery);
        Intrinsics.checkNotNullExpressionValue(tvEvery, "findViewById(R.id.tvEvery)");
        this.everyText = (TextView) tvEvery;

        View tvChooseType = this.findViewById(R.id.tvChooseType);
        Intrinsics.checkNotNullExpressionValue(tvChooseType, "findViewById(R.id.tvChooseType)");
        this.chooseTypeText = (TextView) tvChooseType;

        View dayPicker = this.findViewById(R.id.dayPicker);
        Intrinsics.checkNotNullExpressionValue(dayPicker, "findViewById(R.id.dayPicker)");
        this.dayPicker = (WheelPicker) dayPicker;

        // Setup text content
        ViewUtilsKt.setTextFromResult(
                TextManager.lookup, StringKey.BUTTON_CANCEL_TEXT, this.cancelButton
        );
        this.confirmButton.setText(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT));
        this.everyText.setText(TextManager.TextLookup.getText(StringKey.PLAN_REPEAT_EVERY));
        this.chooseTypeText.setText(TextManager.TextLookup.getText(StringKey.TIME_DAY));

        // 0 means no preset, so the wheel keeps its default item; any other number is turned into
        // text, so 3 selects the item "3".
        if (initialValue != 0) {
            this.dayPicker.setValue(String.valueOf(initialValue));
        }

        // Setup click listeners
        ClickBinder.bindClick(this.cancelButton, new RepeatIntervalDismissListener(this));
    }
}
