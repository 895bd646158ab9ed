/*
 * Bottom sheet for choosing which weekdays a schedule repeats on. The dialog holds a seven-entry
 * Boolean array, index 0 for Sunday through 6 for Saturday, and mirrors it onto seven check icons
 * through refreshSelection. The constructor calls refreshSelection once, after wiring everything.
 * Each weekday row gets its own click handler built with this dialog and a number, and cancel
 * dismisses. Confirm does nothing until setOnConfirmListener binds it; after that it closes and
 * reports the array only when at least one day is set.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.ui.widget.dialog.BaseDialog;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import app.home.actions.ViewClickDispatcher;
import app.ui.listener.ClickDispatcher;
import app.adddevice.FragmentClickListener;
import listener.AirPressureSectionListener;
import listener.HumiditySectionListener;
import listener.MultiClickListener;
import items.ItemClickListener;
import kotlin.collections.ArraysKt;
import theme.ThemeColors;
import app.ui.ClickBinder;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 *  重复周期定制
 */
public final class RepeatCustomDialog extends BaseDialog {
    public final TextView sundayLabel;      // 日标签
    public final TextView mondayLabel;      // 一标签
    public final TextView tuesdayLabel;     // 二标签
    public final TextView wednesdayLabel;   // 三标签
    public final TextView thursdayLabel;    // 四标签
    public final TextView fridayLabel;      // 五标签
    public final TextView saturdayLabel;    // 六标签
    /**
     * Rows are the tap targets; each is given a listener object from a different class, built with
     * this dialog and an integer.
     */
    public final RelativeLayout sundayRow;   // 星期日
    public final RelativeLayout mondayRow;
    public final RelativeLayout tuesdayRow;
    public final RelativeLayout wednesdayRow;
    public final RelativeLayout thursdayRow;
    public final RelativeLayout fridayRow;
    public final RelativeLayout saturdayRow;
    /**
     * Cancel is bound in the constructor; confirm only gets a handler from setOnConfirmListener.
     */
    public final TextView cancelButton;
    public final TextView confirmButton;
    public static final int ZERO = 0;
    /**
     * The icons use a state-list drawable, so setSelected alone switches each one between the
     * empty and checked images.
     */
    public final ImageView sundaySelected;      // 日  选中图标
    public final ImageView mondaySelected;      // 一  选中图标
    public final ImageView tuesdaySelected;     // 二  选中图标
    public final ImageView wednesdaySelected;   // 三  选中图标
    public final ImageView thursdaySelected;    // 四  选中图标
    public final ImageView fridaySelected;      // 五  选中图标
    public final ImageView saturdaySelected;    // 六  选中图标
    /**
     * Held by reference, not copied: the confirm callback receives this same array object. It must
     * have at least seven non-null entries, because refreshSelection unboxes indices 0 to 6.
     */
    public Boolean[] repeatDays;  // 重复周期

    /**
     * The order matters at the end: refreshSelection needs repeatDays, assigned first, and the
     * icon drawables, set in the loop, before it can show the initial state.
     */
    public RepeatCustomDialog(Context context, Boolean[] repeatDay){
        super(context);
        this.repeatDays = repeatDay;
        setContentView(R.layout.dialog_repeat_custom);
        // Anchors the sheet to the bottom and applies the dialog_animation style; each window step
        // re-reads getWindow() and skips when it is null.
        Window window = getWindow();
        if(window != null){
            window.setGravity(Gravity.BOTTOM);
        }
        window = getWindow();
        if(window != null){
            window.setWindowAnimations(R.style.dialog_animation);
        }

        window = getWindow();
        // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT; nothing changes on screen until
        // setAttributes applies them below.
        WindowManager.LayoutParams params = (window != null? window.getAttributes() : null);
        if(params != null){
            params.width = -1;
        }
        if(params != null){
            params.height = -2;
        }
        window = getWindow();
        if(window != null){
            window.setAttributes(params);
        }
        View sundayLabelView = findViewById(R.id.tvSunday);
        final RepeatCustomDialog repeatCustomDialog = this;
        this.sundayLabel = (TextView)sundayLabelView;
        View mondayLabelView = findViewById(R.id.tvMonday);
        this.mondayLabel = (TextView)mondayLabelView;
        View tuesdayLabelView = findViewById(R.id.tvTuesday);
        this.tuesdayLabel = (TextView)tuesdayLabelView;
        View wednesdayLabelView = findViewById(R.id.tvWednesday);
        this.wednesdayLabel = (TextView)wednesdayLabelView;
        View thursdayLabelView = findViewById(R.id.tvThursday);
        this.thursdayLabel = (TextView)thursdayLabelView;
        View fridayLabelView = findViewById(R.id.tvFriday);
        this.fridayLabel = (TextView)fridayLabelView;
        View saturdayLabelView = findViewById(R.id.tvSaturday);
        this.saturdayLabel = (TextView)saturdayLabelView;
        View sundayRowView = findViewById(R.id.rlSunday);
        this.sundayRow = (RelativeLayout)sundayRowView;
        View mondayRowView = findViewById(R.id.rlMonday);
        this.mondayRow = (RelativeLayout)mondayRowView;
        View tuesdayRowView = findViewById(R.id.rlTuesday);
        this.tuesdayRow = (RelativeLayout)tuesdayRowView;
        View wednesdayRowView = findViewById(R.id.rlWednesday);
        this.wednesdayRow = (RelativeLayout)wednesdayRowView;
        View thursdayRowView = findViewById(R.id.rlThursday);
        this.thursdayRow = (RelativeLayout)thursdayRowView;
        View fridayRowView = findViewById(R.id.rlFriday);
        this.fridayRow = (RelativeLayout)fridayRowView;
        View saturdayRowView = findViewById(R.id.rlSaturday);
        this.saturdayRow = (RelativeLayout)saturdayRowView;
        View cancelButtonView = findViewById(R.id.btnCancel);
        this.cancelButton = (TextView)cancelButtonView;
        View confirmButtonView = findViewById(R.id.btnConfirm);
        this.confirmButton = (TextView)confirmButtonView;
        // Icon ids ivSelected0 to ivSelected6 follow the same Sunday-first order as the repeatDays
        // indices.
        View sundaySelectedView = findViewById(R.id.ivSelected0);
        this.sundaySelected = (ImageView)sundaySelectedView;
        View mondaySelectedView = findViewById(R.id.ivSelected1);
        this.mondaySelected = (ImageView)mondaySelectedView;
        View tuesdaySelectedView = findViewById(R.id.ivSelected2);
        this.tuesdaySelected = (ImageView)tuesdaySelectedView;
        View wednesdaySelectedView = findViewById(R.id.ivSelected3);
        this.wednesdaySelected = (ImageView)wednesdaySelectedView;
        View thursdaySelectedView = findViewById(R.id.ivSelected4);
        this.thursdaySelected = (ImageView)thursdaySelectedView;
        View fridaySelectedView = findViewById(R.id.ivSelected5);
        this.fridaySelected = (ImageView)fridaySelectedView;
        View saturdaySelectedView = findViewById(R.id.ivSelected6);
        this.saturdaySelected = (ImageView)saturdaySelectedView;

        // The Sunday label is filled through a helper that takes the lookup and the key, while the
        // other labels use TextLookup.getText directly.
        ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.WEEK_SUNDAY,sundayLabel );
        mondayLabel.setText(TextManager.TextLookup.getText(StringKey.WEEK_MONDAY));
        tuesdayLabel.setText(TextManager.TextLookup.getText(StringKey.WEEK_TUESDAY));
        wednesdayLabel.setText(TextManager.TextLookup.getText(StringKey.WEEK_WEDNESDAY));
        thursdayLabel.setText(TextManager.TextLookup.getText(StringKey.WEEK_THURSDAY));
        fridayLabel.setText(TextManager.TextLookup.getText(StringKey.WEEK_FRIDAY));
        saturdayLabel.setText(TextManager.TextLookup.getText(StringKey.WEEK_SATURDAY));
        cancelButton.setText(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT));
        confirmButton.setText(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT));
        // 为每个选中图标设置未选中/选中两种状态的图片
        int i = 0;
        // Runs exactly seven times, i from 0 to 6, giving one icon its drawable per pass.
        do {
            // A new StateListDrawable is built on each pass, because one drawable holds a single
            // state set and sharing it between views would let their selected states interfere.
            StateListDrawable stateListDrawable = new StateListDrawable();
            // -state_selected matches when the view is not selected, which shows the plain
            // checkbox; the selected state shows the themed checked image.
            stateListDrawable.addState(ArraysKt.toIntArray(new Integer[]{-android.R.attr.state_selected}), context.getDrawable(R.mipmap.img_checkbox));
            stateListDrawable.addState(ArraysKt.toIntArray(new Integer[]{android.R.attr.state_selected}), ThemeColors.getDrawable(context, R.mipmap.img_checkbox_checked));
            switch (i) {
                case 0:
                    sundaySelected.setImageDrawable(stateListDrawable);
                    break;
                case 1:
                    mondaySelected.setImageDrawable(stateListDrawable);
                    break;
                case 2:
                    tuesdaySelected.setImageDrawable(stateListDrawable);
                    break;
                case 3:
                    wednesdaySelected.setImageDrawable(stateListDrawable);
                    break;
                case 4:
                    thursdaySelected.setImageDrawable(stateListDrawable);
                    break;
                case 5:
                    fridaySelected.setImageDrawable(stateListDrawable);
                    break;
                case 6:
                    saturdaySelected.setImageDrawable(stateListDrawable);
                    break;
                default:
                    break;
            }
            i++;
        } while (i < 7);
        // Each weekday listener comes from a separate class and is constructed with this dialog
        // and an integer argument.
        sundayRow.setOnClickListener(new MultiClickListener(repeatCustomDialog, 4));
        mondayRow.setOnClickListener(new HumiditySectionListener(repeatCustomDialog, 2));
        tuesdayRow.setOnClickListener(new AirPressureSectionListener(repeatCustomDialog, 1));
        wednesdayRow.setOnClickListener(new FragmentClickListener(repeatCustomDialog, 5));
        thursdayRow.setOnClickListener(new ItemClickListener(repeatCustomDialog, 5));
        fridayRow.setOnClickListener(new ViewClickDispatcher(repeatCustomDialog, 7));
        saturdayRow.setOnClickListener(new ClickDispatcher(repeatCustomDialog, 6));
        TextView ty = cancelButton;
        RepeatCustomDialog repeatCustomDialog1 = repeatCustomDialog;
        // Cancel only dismisses, leaving repeatDays as it stands and calling no callback.
        ClickBinder.bind(ty, new RepeatCustomDismissListener(repeatCustomDialog1));
        // Called last so the icons reflect the array passed in.
        refreshSelection();
    }

    /**
     * Copies repeatDays onto the icons by unboxing each Boolean. A null entry throws
     * NullPointerException, and an array shorter than seven throws ArrayIndexOutOfBoundsException.
     * Call it again after changing repeatDays, because the icons do not watch the array.
     */
    public final void refreshSelection() {
        sundaySelected.setSelected(repeatDays[0]);
        mondaySelected.setSelected(repeatDays[1]);
        tuesdaySelected.setSelected(repeatDays[2]);
        wednesdaySelected.setSelected(repeatDays[3]);
        thursdaySelected.setSelected(repeatDays[4]);
        fridaySelected.setSelected(repeatDays[5]);
        saturdaySelected.setSelected(repeatDays[6]);
    }

    /**
     * Until this is called the confirm button has no handler. The listener receives the dialog's
     * own repeatDays array rather than a copy.
     */
    public final void setOnConfirmListener(@org.jetbrains.annotations.NotNull Function1<? super Boolean[], Unit> listener) {

        TextView ty = confirmButton;
        final Function1<? super Boolean[], Unit> function1 = listener;
        // 至少选中一天才关闭并回调，否则提示选择
        final class ConfirmClickListener extends Lambda implements Function1 {
            ConfirmClickListener() {
                super(1);
            }

            @Override
            public Object invoke(Object view) {
                this.invoke((View)view);
                return Unit.INSTANCE;
            }

            public final void invoke(@org.jetbrains.annotations.NotNull View it) {
                boolean choice = false;
                int index = 0;

                // Scans every entry and does not stop at the first hit; e.g.
                // {false,false,true,false,false,false,false} sets choice at index 2 and confirms.
                // A null entry throws here on unboxing.
                for(int length = repeatDays.length; index < length; ++index) {
                    if (repeatDays[index]) {
                        choice = true;
                    }
                }

                if (choice) {
                    // dismiss() precedes the callback, so the sheet is already closing when the
                    // listener runs.
                    dismiss();
                    function1.invoke((repeatDays));
                } else {
                    // The dialog stays open with repeatDays unchanged; the hint key is handed to
                    // UtilityHelper.dispatchResult together with TextManager.lookup.
                    UtilityHelper.dispatchResult(TextManager.lookup, StringKey.PLAN_SETTINGS_CHOOSE_DAY_HINT);
                }
            }
        }
        ClickBinder.bind(ty, new ConfirmClickListener());
    }
}
