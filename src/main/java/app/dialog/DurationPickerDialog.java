/*
 * A dialog at the bottom of the screen for choosing a valve run time in hours and minutes, with a
 * mist strip for a controller port that starts hidden. The constructor inflates the layout, binds
 * each view once and loads the picker from a duration in seconds. showWithConfirmListener, or
 * either of its two aliases, wires the buttons and then shows the dialog. bindPortParam fills the
 * mist strip and makes it visible. formatDuration turns a number of seconds into localized minute
 * and second text for the mist values.
 */
package app.dialog;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.ControllerPortParam;
import kotlin.jvm.functions.Function0;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.helpers.AppUtils;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import com.lorrotor.homgar.ui.widget.dialog.BaseDialog;
import com.lorrotor.homgar.ui.widget.timePicker.HGValveDurationPicker;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import app.ui.ClickBinder;

/**
 * Each view field is final and is set only in the constructor, so once construction ends every
 * reference is non-null for the life of the dialog.
 */
public final class DurationPickerDialog extends BaseDialog {

    public final TextView cancelButton;

    public final TextView confirmButton;

    public final TextView titleText;

    /**
     * The constructor hides it, and only bindPortParam makes it visible again.
     */
    public final RelativeLayout mistModeLayout;

    public final HGValveDurationPicker durationPicker;

    public final TextView mistModeText;

    public final TextView mistTimeText;

    public final TextView mistTimeValueText;

    public final TextView intervalLabel;

    public final TextView intervalValueText;

    /**
     * initialDurationSeconds is cut down to whole minutes before it reaches the picker.
     */
    public DurationPickerDialog(Context context, int initialDurationSeconds) {
        super(context);

        // The layout must be set before the findViewById calls below; without it each lookup
        // returns null and its null check throws.
        this.setContentView(com.lorrotor.homgar.R.layout.dialog_duration_valve_picker);
        Window window = this.getWindow();
        if (window != null) {
            // 80 is Gravity.BOTTOM, so the dialog sits at the foot of the screen.
            window.setGravity(80);
        }

        window = this.getWindow();
        if (window != null) {
            window.setWindowAnimations(com.lorrotor.homgar.R.style.dialog_animation);
        }

        window = this.getWindow();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the window takes the full screen width and
        // only the height of its content. The attributes are edited in place and then written back
        // with setAttributes so that the window applies them.
        WindowManager.LayoutParams attrs = null;
        if (window != null) {
            attrs = window.getAttributes();
        }

        if (attrs != null) {
            attrs.width = -1;
        }

        if (attrs != null) {
            attrs.height = -2;
        }

        window = this.getWindow();
        if (window != null) {
            window.setAttributes(attrs);
        }

        // A tap outside the dialog closes it without calling the confirm callback.
        this.setCanceledOnTouchOutside(true);

        // Setup views using findViewById
        View btnCancel = this.findViewById(com.lorrotor.homgar.R.id.btnCancel);
        // If the layout lacks this id, this check throws a NullPointerException that names the
        // lookup, so a layout mismatch fails while the dialog is built rather than on first use.
        Intrinsics.checkNotNullExpressionValue(btnCancel, "findViewById(R.id.btnCancel)");
        this.cancelButton = (TextView) btnCancel;

        View btnConfirm = this.findViewById(com.lorrotor.homgar.R.id.btnConfirm);
        Intrinsics.checkNotNullExpressionValue(btnConfirm, "findViewById(R.id.btnConfirm)");
        this.confirmButton = (TextView) btnConfirm;

        View tvTitle = this.findViewById(com.lorrotor.homgar.R.id.tvTitle);
        Intrinsics.checkNotNullExpressionValue(tvTitle, "findViewById(R.id.tvTitle)");
        this.titleText = (TextView) tvTitle;

        View llMistMode = this.findViewById(com.lorrotor.homgar.R.id.llMistMode);
        Intrinsics.checkNotNullExpressionValue(llMistMode, "findViewById(R.id.llMistMode)");
        this.mistModeLayout = (RelativeLayout) llMistMode;

        View dpDuration = this.findViewById(com.lorrotor.homgar.R.id.dpDuration);
        Intrinsics.checkNotNullExpressionValue(dpDuration, "findViewById(R.id.dpDuration)");
        this.durationPicker = (HGValveDurationPicker) dpDuration;

        View tvMistMode = this.findViewById(com.lorrotor.homgar.R.id.tvMistMode);
        Intrinsics.checkNotNullExpressionValue(tvMistMode, "findViewById(R.id.tvMistMode)");
        this.mistModeText = (TextView) tvMistMode;

        View tvMistTime = this.findViewById(com.lorrotor.homgar.R.id.tvMistTime);
        Intrinsics.checkNotNullExpressionValue(tvMistTime, "findViewById(R.id.tvMistTime)");
        this.mistTimeText = (TextView) tvMistTime;

        View tvMistTimeValue = this.findViewById(com.lorrotor.homgar.R.id.tvMistTimeValue);
        Intrinsics.checkNotNullExpressionValue(tvMistTimeValue, "findViewById(R.id.tvMistTimeValue)");
        this.mistTimeValueText = (TextView) tvMistTimeValue;

        View tvInterval = this.findViewById(com.lorrotor.homgar.R.id.tvInterval);
        Intrinsics.checkNotNullExpressionValue(tvInterval, "findViewById(R.id.tvInterval)");
        this.intervalLabel = (TextView) tvInterval;

        View tvIntervalValue = this.findViewById(com.lorrotor.homgar.R.id.tvIntervalValue);
        Intrinsics.checkNotNullExpressionValue(tvIntervalValue, "findViewById(R.id.tvIntervalValue)");
        this.intervalValueText = (TextView) tvIntervalValue;

        // Setup text content
        ViewUtilsKt.setTextFromResult(
                TextManager.lookup, StringKey.BUTTON_CANCEL_TEXT, this.cancelButton
        );
        this.confirmButton.setText(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT));
        this.titleText.setText(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_DURATION));
        // 8 is View.GONE, so the mist strip takes up no space until bindPortParam shows it.
        this.mistModeLayout.setVisibility(8);

        // Example: 3725 s is 62 whole minutes, so the picker shows 1 hour and 2 minutes, and the 5
        // leftover seconds are dropped.
        int totalMinutes = initialDurationSeconds / 60;
        HGValveDurationPicker pickerView = this.durationPicker;
        pickerView.setValues(totalMinutes / 60, totalMinutes % 60);
    }

    /**
     * Example: 125 gives the 2-minute text followed by the 5-second text, 120 gives only the
     * minute text, and 0 gives neither part, so the zero-second text is returned instead of an
     * empty string.
     */
    public static String formatDuration(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        String minutesPart = "";
        if (minutes > 0) {
            StringBuilder minutesValue = UtilityHelper.intToBuilder(minutes);
            minutesPart = AppUtils.appendMappedName(TextManager.lookup, StringKey.TIME_MINUTE_S, minutesValue);
        }

        // The builder starts with the minute text, which may be empty, and the second text is
        // appended straight after it; no separator is added here.
        StringBuilder minutesBuilder = AppUtils.newBuilderWith(minutesPart);

        String secondsPart = "";
        if (seconds > 0) {
            StringBuilder secondsValue = UtilityHelper.intToBuilder(seconds);
            secondsPart = AppUtils.appendMappedName(TextManager.lookup, StringKey.TIME_SECOND_S, secondsValue);
        }

        minutesBuilder.append(secondsPart);
        StringBuilder minutesAndSecondsBuilder = minutesBuilder;
        String durationText = minutesAndSecondsBuilder.toString();

        // Both parts are skipped, and the text is empty, only when totalSeconds is below 1 (zero
        // or negative).
        boolean isEmpty = durationText.length() == 0;
        if (isEmpty) {
            StringBuilder zeroBuilder = ViewUtilsKt.charToBuilder('0');
            durationText = AppUtils.appendMappedName(TextManager.lookup, StringKey.TIME_SECOND_S, zeroBuilder);
        }

        return durationText;
    }

    /**
     * Binds both buttons and then shows the dialog. Cancel only dismisses, so onConfirm is reached
     * only through DurationConfirmListener, which is given the callback and this dialog.
     */
    public final void showWithConfirmListener(final Function1<? super Integer, ?> onConfirm) {
        // The click action for cancel. It returns Unit because a Kotlin Function1 must return a
        // value.
        final class DismissAction extends Lambda implements Function1 {
            DismissAction() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                View it = (View) o;
                Intrinsics.checkNotNullParameter(it, "it");
                DurationPickerDialog.this.dismiss();
                return Unit.INSTANCE;
            }
        }
        TextView target;
        Function1 action;
        target = this.cancelButton;
        action = new DismissAction();
        ClickBinder.bindClick(target, action);
        target = this.confirmButton;
        action = new DurationConfirmListener(onConfirm, this);
        ClickBinder.bindClick(target, action);
        // show is called last, so both buttons are already wired when the dialog first appears.
        this.show();
    }

    /** The same as showWithConfirmListener. */
    public final void show(Function1<? super Integer, ?> onConfirm) {
        showWithConfirmListener(onConfirm);
    }

    /** The same as showWithConfirmListener (the BLE screens' name). */
    public final void setOnConfirmListener(Function1<? super Integer, ?> onConfirm) {
        showWithConfirmListener(onConfirm);
    }

    /**
     * Shows the port's mist time and interval (10 s and 30 s when the port has no param) under the
     * picker, as ControllerPortFragment does for a mist start. When editable, both values are links
     * that run onModeClick (the screens open the mist settings from it).
     */
    public final void bindPortParam(ControllerPortParam param, boolean editable, Function0<?> onModeClick) {
        // For zh-CN the labels end in a full-width colon; every other language gets the ASCII
        // colon.
        String colon = Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "zh-CN") ? "：" : ":";
        this.mistModeText.setText(TextManager.TextLookup.getText(StringKey.CONTROLLER_MIST));
        this.mistTimeText.setText(TextManager.TextLookup.getText(StringKey.MIST_MODE_MIST) + colon);
        // Example: a param with a mistTime of 75 shows the 1-minute text plus the 15-second text;
        // with no param, the 10-second text is shown.
        this.mistTimeValueText.setText(formatDuration(param != null ? param.getMistTime() : 10));
        this.intervalLabel.setText(TextManager.TextLookup.getText(StringKey.MIST_MODE_INTERVAL) + colon);
        this.intervalValueText.setText(formatDuration(param != null ? param.getMistInterval() : 30));
        this.mistModeLayout.setVisibility(View.VISIBLE);
        if (editable) {
            // Each value is rebuilt from the plain text it holds now, so formatDuration's output
            // has to be set before this loop, as the lines above do.
            for (TextView valueText : new TextView[]{this.mistTimeValueText, this.intervalValueText}) {
                SpannableStringBuilder text = new SpannableStringBuilder(valueText.getText().toString());
                // The span covers the whole value text and is given onModeClick and this dialog.
                text.setSpan(new ColoredLinkSpan(onModeClick, this), 0, text.length(), 0);
                // Without LinkMovementMethod, a TextView does not pass taps on to the clickable
                // spans in its text.
                valueText.setMovementMethod(LinkMovementMethod.getInstance());
                valueText.setText(text, TextView.BufferType.SPANNABLE);
            }
        }
    }
}
