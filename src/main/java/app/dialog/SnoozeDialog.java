/*
 * Bottom sheet offering five snooze choices and reporting the chosen index. The constructor
 * anchors and sizes the window, then looks up five rows with their labels and check marks. It
 * labels index 0 with the DEVICE_BAT_NONE text and indexes 1 to 4 with 5, 10, 15 and 20 followed
 * by the localized minute unit. Each row is bound to a listener, and the cancel view only
 * dismisses. The index given as i decides which single check mark is shown.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.ViewUtilsKt;
import com.lorrotor.homgar.R;
import com.lorrotor.homgar.ui.fragment.device.AlarmSnoozeSelectListener;
import com.lorrotor.homgar.ui.widget.dialog.BaseDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import app.ui.ClickBinder;
import theme.ThemeColors;

public final class SnoozeDialog extends BaseDialog {
    public TextView cancelText;
    /**
     * Receives the chosen option index, 0 to 4. The AlarmSnoozeSelectListener given to the
     * constructor is stored as-is and serves as this Function1.
     */
    public final Function1<Integer, Unit> onValueSelected;
    /**
     * Index of the option currently marked, where 0 is the first row and 4 the fifth. It is read
     * once, at the end of the constructor, to place the check mark.
     */
    public int selectedValue;
    public final TextView value1Text;
    public final TextView value2Text;
    public final TextView value3Text;
    public final TextView value4Text;
    public final TextView value5Text;

    public SnoozeDialog(Context context, int i, AlarmSnoozeSelectListener alarmSnoozeSelectListener) {
        super(context);
        this.onValueSelected = alarmSnoozeSelectListener;
        this.selectedValue = i;
        setContentView(R.layout.dialog_snooze);
        Window window = getWindow();
        if (window != null) {
            // 80 is Gravity.BOTTOM. Every window step checks getWindow for null and is skipped
            // when there is no window.
            window.setGravity(80);
        }
        Window window2 = getWindow();
        if (window2 != null) {
            window2.setWindowAnimations(R.style.dialog_animation);
        }
        Window window3 = getWindow();
        WindowManager.LayoutParams attributes = window3 != null ? window3.getAttributes() : null;
        if (attributes != null) {
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. The changed attributes are written back
            // to the window below, and only then do they take effect.
            attributes.width = -1;
        }
        if (attributes != null) {
            attributes.height = -2;
        }
        Window window4 = getWindow();
        if (window4 != null) {
            window4.setAttributes(attributes);
        }
        // Check marks, one per row, in row order. The branches at the end show ivSelect1 for index
        // 0 and ivSelect5 for index 4.
        View findViewById = findViewById(R.id.ivSelect1);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.ivSelect1)");
        ImageView imageView = (ImageView) findViewById;
        View findViewById2 = findViewById(R.id.ivSelect2);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.ivSelect2)");
        ImageView imageView2 = (ImageView) findViewById2;
        View findViewById3 = findViewById(R.id.ivSelect3);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.ivSelect3)");
        ImageView imageView3 = (ImageView) findViewById3;
        View findViewById4 = findViewById(R.id.ivSelect4);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.ivSelect4)");
        ImageView imageView4 = (ImageView) findViewById4;
        View findViewById5 = findViewById(R.id.ivSelect5);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(R.id.ivSelect5)");
        ImageView imageView5 = (ImageView) findViewById5;
        View findViewById6 = findViewById(R.id.tvValue1);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(R.id.tvValue1)");
        this.value1Text = (TextView) findViewById6;
        View findViewById7 = findViewById(R.id.tvValue2);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(R.id.tvValue2)");
        this.value2Text = (TextView) findViewById7;
        View findViewById8 = findViewById(R.id.tvValue3);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById(R.id.tvValue3)");
        this.value3Text = (TextView) findViewById8;
        View findViewById9 = findViewById(R.id.tvValue4);
        Intrinsics.checkNotNullExpressionValue(findViewById9, "findViewById(R.id.tvValue4)");
        this.value4Text = (TextView) findViewById9;
        View findViewById10 = findViewById(R.id.tvValue5);
        Intrinsics.checkNotNullExpressionValue(findViewById10, "findViewById(R.id.tvValue5)");
        this.value5Text = (TextView) findViewById10;
        // Clickable rows, in the same order as the labels and marks. rlValue4 and rlValue5 are
        // bound below to listeners that send 3 and 4.
        View findViewById11 = findViewById(R.id.rlValue1);
        Intrinsics.checkNotNullExpressionValue(findViewById11, "findViewById(R.id.rlValue1)");
        RelativeLayout relativeLayout = (RelativeLayout) findViewById11;
        View findViewById12 = findViewById(R.id.rlValue2);
        Intrinsics.checkNotNullExpressionValue(findViewById12, "findViewById(R.id.rlValue2)");
        RelativeLayout relativeLayout2 = (RelativeLayout) findViewById12;
        View findViewById13 = findViewById(R.id.rlValue3);
        Intrinsics.checkNotNullExpressionValue(findViewById13, "findViewById(R.id.rlValue3)");
        RelativeLayout relativeLayout3 = (RelativeLayout) findViewById13;
        View findViewById14 = findViewById(R.id.rlValue4);
        Intrinsics.checkNotNullExpressionValue(findViewById14, "findViewById(R.id.rlValue4)");
        RelativeLayout relativeLayout4 = (RelativeLayout) findViewById14;
        View findViewById15 = findViewById(R.id.rlValue5);
        Intrinsics.checkNotNullExpressionValue(findViewById15, "findViewById(R.id.rlValue5)");
        RelativeLayout relativeLayout5 = (RelativeLayout) findViewById15;
        // The literals differ, so this branch always runs. The cancel view may still be null if
        // the layout lacks tvCancel, and both later uses test for that.
        if (!Intrinsics.areEqual("BrandAlpha", "BrandBeta")) {
            this.cancelText = (TextView) findViewById(R.id.tvCancel);
        }
        TextView textView = this.cancelText;
        if (textView != null) {
            ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.BUTTON_CANCEL_TEXT, textView);
        }
        // The unit text is fetched once and appended to each number. For example, the row for
        // index 3 shows 15 followed by the unit text, while index 0 shows the DEVICE_BAT_NONE
        // string instead of a number.
        String unit = TextManager.Companion.getText(StringKey.TIME_MINUTE_S);
        this.value1Text.setText(TextManager.Companion.getText(StringKey.DEVICE_BAT_NONE));
        this.value2Text.setText("5" + unit);
        this.value3Text.setText("10" + unit);
        this.value4Text.setText("15" + unit);
        this.value5Text.setText("20" + unit);
        // One drawable instance is shared by all five marks, so every row shows the same themed
        // icon.
        Drawable drawable = ThemeColors.getDrawable(context, R.mipmap.home_list_selected);
        imageView.setImageDrawable(drawable);
        imageView2.setImageDrawable(drawable);
        imageView3.setImageDrawable(drawable);
        imageView4.setImageDrawable(drawable);
        imageView5.setImageDrawable(drawable);
        // Each row gets its own listener. The shown SnoozeOption listeners report their index
        // first and then dismiss. The cancel view only dismisses, so cancelling never calls
        // onValueSelected.
        ClickBinder.bind(relativeLayout, new OptionZeroClickListener(this));
        ClickBinder.bind(relativeLayout2, new OptionOneClickListener(this));
        ClickBinder.bind(relativeLayout3, new OptionTwoClickListener(this));
        ClickBinder.bind(relativeLayout4, new SnoozeOption3Listener(this));
        ClickBinder.bind(relativeLayout5, new SnoozeOption4Listener(this));
        TextView textView2 = this.cancelText;
        if (textView2 != null) {
            ClickBinder.bind(textView2, new DismissSnoozeHandler(this));
        }
        // Show the check mark for the selected option only
        int i2 = this.selectedValue;
        // For indexes 0 to 4, exactly one mark becomes VISIBLE (0) and the other four INVISIBLE
        // (4). For example, selectedValue 3 shows ivSelect4, the mark of the row labelled 15
        // minutes. Any other value, such as 5 or -1, matches no branch and leaves all marks as the
        // layout defines them.
        if (i2 != 0) {
            if (i2 == 1) {
                imageView.setVisibility(4);
                imageView2.setVisibility(0);
                imageView3.setVisibility(4);
                imageView4.setVisibility(4);
                imageView5.setVisibility(4);
            } else if (i2 == 2) {
                imageView.setVisibility(4);
                imageView2.setVisibility(4);
                imageView3.setVisibility(0);
                imageView4.setVisibility(4);
                imageView5.setVisibility(4);
            } else if (i2 == 3) {
                imageView.setVisibility(4);
                imageView2.setVisibility(4);
                imageView3.setVisibility(4);
                imageView4.setVisibility(0);
                imageView5.setVisibility(4);
            } else if (i2 == 4) {
                imageView.setVisibility(4);
                imageView2.setVisibility(4);
                imageView3.setVisibility(4);
                imageView4.setVisibility(4);
                imageView5.setVisibility(0);
            }
        } else {
            // Index 0 is handled in this else branch and marks the first row.
            imageView.setVisibility(0);
            imageView2.setVisibility(4);
            imageView3.setVisibility(4);
            imageView4.setVisibility(4);
            imageView5.setVisibility(4);
        }
    }
}
