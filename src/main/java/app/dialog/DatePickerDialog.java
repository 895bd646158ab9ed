/*
 * Bottom-anchored date picker dialog. The constructor inflates the layout, stretches the window to
 * full width, labels both buttons from TextManager and binds them to DateDialogCancelClick and
 * DateConfirmClick, which read this dialog's datePicker and onConfirm fields. setDate preloads the
 * picker, and years travel to and from callers as offsets from 2020.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.ui.widget.dialog.BaseDialog;
import com.lorrotor.homgar.ui.widget.timePicker.HGDatePicker;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.ViewUtilsKt;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import app.ui.ClickBinder;

public final class DatePickerDialog extends BaseDialog {
    public final TextView cancelButton;
    public final TextView confirmButton;
    public final HGDatePicker datePicker;
    public final Function3<Integer, Integer, Integer, Unit> onConfirm;

    public DatePickerDialog(Context context, Function3<? super Integer, ? super Integer, ? super Integer, Unit> function3) {
        super(context);
         this.onConfirm = (Function3<Integer, Integer, Integer, Unit>) function3;
        setContentView(R.layout.dialog_date_select);
        Window window = getWindow();
        if (window != null) {
            // 80 is Gravity.BOTTOM, so the dialog sits on the bottom edge of the screen.
            window.setGravity(80);
        }
        Window window2 = getWindow();
        if (window2 != null) {
            window2.setWindowAnimations(R.style.dialog_animation);
        }
        Window window3 = getWindow();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the edited attributes take effect only when
        // written back with setAttributes.
        WindowManager.LayoutParams attributes = window3 != null ? window3.getAttributes() : null;
        if (attributes != null) {
            attributes.width = -1;
        }
        if (attributes != null) {
            attributes.height = -2;
        }
        Window window4 = getWindow();
        if (window4 != null) {
            window4.setAttributes(attributes);
        }
        // Lookups must follow setContentView, or the ids are absent from the dialog and the
        // not-null checks fail.
        View findViewById = findViewById(R.id.btnCancel);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.btnCancel)");
        this.cancelButton = (TextView) findViewById;
        View findViewById2 = findViewById(R.id.btnConfirm);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.btnConfirm)");
        this.confirmButton = (TextView) findViewById2;
        View findViewById3 = findViewById(R.id.datePicker);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.datePicker)");
        this.datePicker = (HGDatePicker) findViewById3;
        ViewUtilsKt.setTextFromResult(TextManager.Companion, StringKey.BUTTON_CANCEL_TEXT, this.cancelButton);
        this.confirmButton.setText(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT));
        ClickBinder.bind(this.cancelButton, new DateDialogCancelClick(this));
        ClickBinder.bind(this.confirmButton, new DateConfirmClick(this));
    }

    public final void setDate(int i, int i2, int i3) {
        HGDatePicker hGDatePicker = this.datePicker;
        // Arguments are offsets: (4, 0, 15) shows year 2024, month 1, day 15, because the month is
        // shown one-based.
        hGDatePicker.yearPicker.setValue(String.valueOf(i + 2020));
        hGDatePicker.monthPicker.setValue(String.valueOf(i2 + 1));
        // The day range is refreshed after year and month and before the day, so the day is set
        // against the range for the new year and month.
        hGDatePicker.updateDayRange();
        hGDatePicker.dayPicker.setValue(String.valueOf(i3));
    }
}
