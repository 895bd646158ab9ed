/*
 * Bottom sheet for choosing how a plan repeats. The constructor takes a repeatType that decides
 * which rows are shown and how some are labelled, an initial selected value, and an onSelected
 * callback. Every row and both buttons are bound through ClickBinder to a handler given this
 * dialog; the handlers shown here write selected and then either call updateSelection to move the
 * check mark or dismiss, reporting through onSelected except on cancel. updateSelection maps the
 * pair (repeatType, selected) to at most one of six check icons, and the mapping differs by type,
 * so a selected value only has meaning together with repeatType.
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

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.ui.widget.dialog.BaseDialog;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.ViewUtilsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import app.ui.ClickBinder;
import theme.ThemeColors;

public final class RepeatDialog extends BaseDialog {
    public final TextView cancelButton;
    public final TextView confirmButton;
    public final TextView customText;
    public final TextView evenDayText;
    public final TextView everydayText;
    public final TextView intervalText;
    public final TextView oddDayText;
    public final TextView onceText;
    /**
     * Called with the chosen selected value; the reporting handlers shown here call it either just
     * before or just after dismissing.
     */
    public final Function1<Integer, Unit> onSelected;
    /**
     * Fixed at construction; it chooses both the row layout set up in the constructor and the icon
     * mapping in updateSelection. Handled values are 0 to 4; any other value hides the once row
     * and leaves every icon hidden.
     */
    public final int repeatType;
    /**
     * Current choice, mutable so click handlers can change it; how it maps to an icon depends on
     * repeatType, see updateSelection.
     */
    public int selected;
    /**
     * Six check icons, ivSelected1 to ivSelected6; updateSelection shows at most one of them at a
     * time.
     */
    public final ImageView selectedIcon1;
    public final ImageView selectedIcon2;
    public final ImageView selectedIcon3;
    public final ImageView selectedIcon4;
    public final ImageView selectedIcon5;
    public final ImageView selectedIcon6;

    /**
     * i is the repeat type and i2 the initial selection; neither is validated, and unhandled
     * values simply leave rows at their layout defaults and no icon shown.
     */
    public RepeatDialog(Context context, int i, int i2, Function1<? super Integer, ?> function1) {
        super(context);
        this.repeatType = i;
        this.onSelected = (Function1<Integer, Unit>) function1;
        // Must be set before the final updateSelection call so the initial check mark reflects the
        // caller's value.
        this.selected = i2;
        setContentView(R.layout.dialog_repeat);
        Window window = getWindow();
        if (window != null) {
            // 80 is Gravity.BOTTOM, anchoring the dialog to the bottom edge.
            window.setGravity(80);
        }
        Window window2 = getWindow();
        if (window2 != null) {
            window2.setWindowAnimations(R.style.dialog_animation);
        }
        Window window3 = getWindow();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width and content height; the
        // attributes are written back with setAttributes so the window picks them up.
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
        // Lookups come after setContentView, which puts these ids into the dialog; each not-null
        // check fails fast if the layout lacks an id.
        View findViewById = findViewById(R.id.ivSelected1);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.ivSelected1)");
        this.selectedIcon1 = (ImageView) findViewById;
        View findViewById2 = findViewById(R.id.ivSelected2);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.ivSelected2)");
        this.selectedIcon2 = (ImageView) findViewById2;
        View findViewById3 = findViewById(R.id.ivSelected3);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.ivSelected3)");
        this.selectedIcon3 = (ImageView) findViewById3;
        View findViewById4 = findViewById(R.id.ivSelected4);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.ivSelected4)");
        this.selectedIcon4 = (ImageView) findViewById4;
        View findViewById5 = findViewById(R.id.ivSelected5);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(R.id.ivSelected5)");
        this.selectedIcon5 = (ImageView) findViewById5;
        View findViewById6 = findViewById(R.id.ivSelected6);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(R.id.ivSelected6)");
        this.selectedIcon6 = (ImageView) findViewById6;
        View findViewById7 = findViewById(R.id.tvOnce);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(R.id.tvOnce)");
        this.onceText = (TextView) findViewById7;
        View findViewById8 = findViewById(R.id.tvEveryDay);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById(R.id.tvEveryDay)");
        this.everydayText = (TextView) findViewById8;
        View findViewById9 = findViewById(R.id.tvOddDay);
        Intrinsics.checkNotNullExpressionValue(findViewById9, "findViewById(R.id.tvOddDay)");
        this.oddDayText = (TextView) findViewById9;
        View findViewById10 = findViewById(R.id.tvEvenDay);
        Intrinsics.checkNotNullExpressionValue(findViewById10, "findViewById(R.id.tvEvenDay)");
        this.evenDayText = (TextView) findViewById10;
        View findViewById11 = findViewById(R.id.tvInterval);
        Intrinsics.checkNotNullExpressionValue(findViewById11, "findViewById(R.id.tvInterval)");
        this.intervalText = (TextView) findViewById11;
        View findViewById12 = findViewById(R.id.tvCuston);
        Intrinsics.checkNotNullExpressionValue(findViewById12, "findViewById(R.id.tvCuston)");
        this.customText = (TextView) findViewById12;
        View findViewById13 = findViewById(R.id.btnCancel);
        Intrinsics.checkNotNullExpressionValue(findViewById13, "findViewById(R.id.btnCancel)");
        this.cancelButton = (TextView) findViewById13;
        View findViewById14 = findViewById(R.id.btnConfirm);
        Intrinsics.checkNotNullExpressionValue(findViewById14, "findViewById(R.id.btnConfirm)");
        this.confirmButton = (TextView) findViewById14;
        // The six row containers stay local because they are only needed to set visibility and
        // bind click handlers below.
        View findViewById15 = findViewById(R.id.rlOnce);
        Intrinsics.checkNotNullExpressionValue(findViewById15, "findViewById(R.id.rlOnce)");
        RelativeLayout relativeLayout = (RelativeLayout) findViewById15;
        View findViewById16 = findViewById(R.id.rlEveryday);
        Intrinsics.checkNotNullExpressionValue(findViewById16, "findViewById(R.id.rlEveryday)");
        RelativeLayout relativeLayout2 = (RelativeLayout) findViewById16;
        View findViewById17 = findViewById(R.id.rlOddDay);
        Intrinsics.checkNotNullExpressionValue(findViewById17, "findViewById(R.id.rlOddDay)");
        RelativeLayout relativeLayout3 = (RelativeLayout) findViewById17;
        View findViewById18 = findViewById(R.id.rlEvenDay);
        Intrinsics.checkNotNullExpressionValue(findViewById18, "findViewById(R.id.rlEvenDay)");
        RelativeLayout relativeLayout4 = (RelativeLayout) findViewById18;
        View findViewById19 = findViewById(R.id.rlInterval);
        Intrinsics.checkNotNullExpressionValue(findViewById19, "findViewById(R.id.rlInterval)");
        RelativeLayout relativeLayout5 = (RelativeLayout) findViewById19;
        View findViewById20 = findViewById(R.id.rlCustom);
        Intrinsics.checkNotNullExpressionValue(findViewById20, "findViewById(R.id.rlCustom)");
        RelativeLayout relativeLayout6 = (RelativeLayout) findViewById20;
        // Labels come from TextManager string keys; for type 2 the odd and even rows are
        // relabelled further down.
        ViewUtilsKt.setTextFromResult(TextManager.Companion, StringKey.PLAN_SETTINGS_REPEAT_ONCE, this.onceText);
        this.everydayText.setText(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT_EVERYDAY));
        this.oddDayText.setText(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT_ODD_DAY));
        this.evenDayText.setText(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT_EVEN_DAY));
        this.intervalText.setText(TextManager.TextLookup.getText(StringKey.PLAN_REPEAT_INTERVAL));
        this.customText.setText(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT_CUSTOM));
        this.cancelButton.setText(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT));
        this.confirmButton.setText(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT));
        // One drawable instance is shared by all six icons; only their visibility changes
        // afterwards.
        Drawable drawable = ThemeColors.getDrawable(context, R.mipmap.home_list_selected);
        this.selectedIcon1.setImageDrawable(drawable);
        this.selectedIcon2.setImageDrawable(drawable);
        this.selectedIcon3.setImageDrawable(drawable);
        this.selectedIcon4.setImageDrawable(drawable);
        this.selectedIcon5.setImageDrawable(drawable);
        this.selectedIcon6.setImageDrawable(drawable);
        // Per repeatType: 0 hides the once row; 1 shows it; 2 shows it and relabels the odd and
        // even rows; 3 hides the odd, even and once rows and shows the interval row; 4 hides the
        // once row and shows the interval row; any other value hides the once row. 8 is GONE, so
        // hidden rows take no space, and 0 is VISIBLE. Rows not named for a type keep their layout
        // visibility.
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        if (i != 4) {
                            relativeLayout.setVisibility(8);
                        } else {
                            relativeLayout.setVisibility(8);
                            relativeLayout5.setVisibility(0);
                        }
                    } else {
                        relativeLayout3.setVisibility(8);
                        relativeLayout4.setVisibility(8);
                        relativeLayout.setVisibility(8);
                        relativeLayout5.setVisibility(0);
                    }
                } else {
                    relativeLayout.setVisibility(0);
                    // Only the texts change here; RepeatSelectClick checks repeatType itself and
                    // stores 4 instead of 3 for this type.
                    this.oddDayText.setText(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT_WEEKDAYS));
                    this.evenDayText.setText(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_REPEAT_WEEKEND));
                }
            } else {
                relativeLayout.setVisibility(0);
            }
        } else {
            relativeLayout.setVisibility(8);
        }
        // Handlers are bound to row containers: the even-day row to RepeatSelectClick, which only
        // moves the check mark, the interval row to RepeatCustomClick and the custom row to
        // RepeatIntervalClick, both of which report and dismiss at once; cancel and confirm both
        // close the dialog, and of the two only confirm reports.
        ClickBinder.bind(relativeLayout, new SelectionConfirmListener(this));
        ClickBinder.bind(relativeLayout2, new OptionToggleListener(this));
        ClickBinder.bind(relativeLayout3, new OptionSwitchListener(this));
        ClickBinder.bind(relativeLayout4, new RepeatSelectClick(this));
        ClickBinder.bind(relativeLayout5, new RepeatCustomClick(this));
        ClickBinder.bind(relativeLayout6, new RepeatIntervalClick(this));
        ClickBinder.bind(this.cancelButton, new RepeatCancelClick(this));
        ClickBinder.bind(this.confirmButton, new RepeatConfirmClick(this));
        // Runs last, after the icons exist, so the check mark reflects the initial selected value
        // when the dialog opens.
        updateSelection();
    }

    /**
     * Hides all six icons, then shows the single icon that (repeatType, selected) maps to; pairs
     * without a mapping leave every icon hidden. Called at the end of the constructor and by
     * RepeatSelectClick after it changes selected.
     */
    public final void updateSelection() {
        // 4 is INVISIBLE rather than GONE, so hidden icons keep their space and the rows do not
        // shift.
        this.selectedIcon1.setVisibility(4);
        this.selectedIcon2.setVisibility(4);
        this.selectedIcon3.setVisibility(4);
        this.selectedIcon4.setVisibility(4);
        this.selectedIcon5.setVisibility(4);
        this.selectedIcon6.setVisibility(4);
        // The nested ifs act as a switch on repeatType; the branches below appear in reverse
        // order, type 4 first and type 0 last.
        int i = this.repeatType;
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        if (i != 4) {
                            return;
                        }
                        // Type 4: selected 0 to 5 map straight to icons 1 to 6, so 5 lights icon
                        // 6.
                        int i2 = this.selected;
                        if (i2 != 0) {
                            if (i2 != 1) {
                                if (i2 != 2) {
                                    if (i2 != 3) {
                                        if (i2 != 4) {
                                            if (i2 == 5) {
                                                this.selectedIcon6.setVisibility(0);
                                                return;
                                            }
                                            return;
                                        }
                                        this.selectedIcon5.setVisibility(0);
                                        return;
                                    }
                                    this.selectedIcon4.setVisibility(0);
                                    return;
                                }
                                this.selectedIcon3.setVisibility(0);
                                return;
                            }
                            this.selectedIcon2.setVisibility(0);
                            return;
                        }
                        this.selectedIcon1.setVisibility(0);
                        return;
                    }
                    // Type 3: 0 lights icon 1, 1 icon 2, 4 icon 5 and 5 icon 6; 2 and 3 light
                    // nothing, and the constructor hides the odd and even rows for this type.
                    int i3 = this.selected;
                    if (i3 != 0) {
                        if (i3 != 1) {
                            if (i3 != 4) {
                                if (i3 == 5) {
                                    this.selectedIcon6.setVisibility(0);
                                    return;
                                }
                                return;
                            }
                            this.selectedIcon5.setVisibility(0);
                            return;
                        }
                        this.selectedIcon2.setVisibility(0);
                        return;
                    }
                    this.selectedIcon1.setVisibility(0);
                    return;
                }
                // Type 2 is the one reordered mapping: 0 lights icon 1, 1 icon 5, 2 icon 2, 3 icon
                // 3 and 4 icon 4, so RepeatIntervalClick's value 1 lands on icon 5.
                int i4 = this.selected;
                if (i4 != 0) {
                    if (i4 != 1) {
                        if (i4 != 2) {
                            if (i4 != 3) {
                                if (i4 == 4) {
                                    this.selectedIcon4.setVisibility(0);
                                    return;
                                }
                                return;
                            }
                            this.selectedIcon3.setVisibility(0);
                            return;
                        }
                        this.selectedIcon2.setVisibility(0);
                        return;
                    }
                    this.selectedIcon5.setVisibility(0);
                    return;
                }
                this.selectedIcon1.setVisibility(0);
                return;
            }
            // Type 1: 0 to 4 map to icons 1 to 5 in order; 5 lights nothing.
            int i5 = this.selected;
            if (i5 != 0) {
                if (i5 != 1) {
                    if (i5 != 2) {
                        if (i5 != 3) {
                            if (i5 == 4) {
                                this.selectedIcon5.setVisibility(0);
                                return;
                            }
                            return;
                        }
                        this.selectedIcon4.setVisibility(0);
                        return;
                    }
                    this.selectedIcon3.setVisibility(0);
                    return;
                }
                this.selectedIcon2.setVisibility(0);
                return;
            }
            this.selectedIcon1.setVisibility(0);
            return;
        }
        // Type 0 uses the same order as type 1: selected 2 lights icon 3, while 5 or any other
        // value lights nothing.
        int i6 = this.selected;
        if (i6 != 0) {
            if (i6 != 1) {
                if (i6 != 2) {
                    if (i6 != 3) {
                        if (i6 == 4) {
                            this.selectedIcon5.setVisibility(0);
                            return;
                        }
                        return;
                    }
                    this.selectedIcon4.setVisibility(0);
                    return;
                }
                this.selectedIcon3.setVisibility(0);
                return;
            }
            this.selectedIcon2.setVisibility(0);
            return;
        }
        this.selectedIcon1.setVisibility(0);
    }
}
