/*
 * A full-width time picker dialog anchored to the bottom of the screen. It keeps the chosen hour
 * and minute in public fields. The constructor builds the window, finds the buttons, labels them
 * from TextManager and seeds the HGTimePicker, whose change listener overwrites hour and minute.
 * showWithCallback then wires the buttons and shows the dialog. Cancel only dismisses, while
 * confirm passes the current time to the callback through TimeConfirmClickAction.
 */
package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.ui.widget.dialog.BaseDialog;
import com.lorrotor.homgar.ui.widget.timePicker.HGTimePicker;

import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.ViewUtilsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import app.ui.ClickBinder;

public final class TimePickerDialog extends BaseDialog {
    /**
     * Both fields start from the constructor arguments and are overwritten on each picker change.
     * TimeConfirmClickAction reads them when confirm is tapped.
     */
    public int hour;
    public int minute;
    public final TextView cancelButton;
    public final TextView confirmButton;

    public TimePickerDialog(Context context, int hour, int minute, boolean use12HourFormat) {
        super(context);
        this.hour = hour;
        this.minute = minute;
        this.setContentView(R.layout.dialog_time_picker);

        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
        }

        window = this.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.dialog_animation);
        }

        window = this.getWindow();
        WindowManager.LayoutParams params = window != null ? window.getAttributes() : null;
        if (params != null) {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the dialog spans the full width and is
            // as tall as its content.
            params.width = -1;
        }
        if (params != null) {
            params.height = -2;
        }
        window = this.getWindow();
        if (window != null) {
            window.setAttributes(params);
        }

        // A tap outside dismisses the dialog without calling any callback.
        this.setCanceledOnTouchOutside(true);
        View view = this.findViewById(R.id.btnCancel);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.btnCancel)");
        this.cancelButton = (TextView) view;
        view = this.findViewById(R.id.btnConfirm);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.btnConfirm)");
        this.confirmButton = (TextView) view;
        view = this.findViewById(R.id.tpTime);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.tpTime)");
        HGTimePicker timePicker = (HGTimePicker) view;

        ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.BUTTON_CANCEL_TEXT, this.cancelButton);
        this.confirmButton.setText(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT));

        timePicker.set12Hour(use12HourFormat);

        // The picker starts at the constructor's time, which matches the initial field values.
        timePicker.setTime(hour, minute);
        timePicker.setMListener(new HGTimePicker.OnTimeChangedListener() {
            @Override
            public final void onTimeChanged(int h, int m) {
                TimePickerDialog.this.hour = h;
                TimePickerDialog.this.minute = m;
            }
        });
    }

    /**
     * The buttons get their click handlers here rather than in the constructor. Calling show
     * directly leaves cancel and confirm without handlers from this class.
     */
    public final void showWithCallback(Function2<? super Integer, ? super Integer, ?> callback) {
        final class DismissClickAction extends Lambda implements Function1 {
            @Override
            public Object invoke(Object p1) {
                Intrinsics.checkNotNullParameter((View) p1, "it");
                TimePickerDialog.this.dismiss();
                return Unit.INSTANCE;
            }

            DismissClickAction() {
                super(1);
            }
        }

        ClickBinder.setOnClick(this.cancelButton, new DismissClickAction());

        ClickBinder.setOnClick(this.confirmButton, new TimeConfirmClickAction(callback, this));

        this.show();
    }
}
