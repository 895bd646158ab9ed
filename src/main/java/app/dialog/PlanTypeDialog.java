/*
 * Bottom sheet for choosing how a plan is controlled: by water usage or by duration. The
 * constructor does all the work. It anchors and sizes the window, looks up the views, fills their
 * texts, tints both check marks, shows the mark beside the mode passed in, and binds each row to a
 * handler. Clicking a row dismisses the dialog and passes that row's PlanControlMode to
 * planModeSelectAction. The cancel view only dismisses.
 */
package app.dialog;

import kotlin.jvm.functions.Function1;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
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
import com.lorrotor.homgar.bean.PlanBeanNew;
import com.lorrotor.homgar.ui.widget.dialog.BaseDialog;
import kotlin.jvm.internal.Intrinsics;
import app.ui.ClickBinder;
import theme.ThemeColors;

public final class PlanTypeDialog extends BaseDialog {
    /**
     * Not final because it is assigned only inside a condition; every later use tests it for null
     * first.
     */
    public TextView cancelText;
    public final TextView durationText;
    public final TextView volumeText;

    public PlanTypeDialog(Context context, PlanBeanNew.PlanControlMode planControlMode, Function1<? super PlanBeanNew.PlanControlMode, ?> planModeSelectAction) {
        super(context);
        // Only the mode is null-checked here. planModeSelectAction is passed unchecked to both row
        // handlers and is only invoked when a row is clicked.
        Intrinsics.checkNotNullParameter(planControlMode, "mode");
        setContentView(R.layout.dialog_plan_type);
        Window window = getWindow();
        if (window != null) {
            // 80 is Gravity.BOTTOM, so the dialog sits at the bottom of the screen. Each window
            // step is skipped if getWindow returns null.
            window.setGravity(80);
        }
        Window window2 = getWindow();
        if (window2 != null) {
            window2.setWindowAnimations(R.style.dialog_animation);
        }
        Window window3 = getWindow();
        WindowManager.LayoutParams attributes = window3 != null ? window3.getAttributes() : null;
        if (attributes != null) {
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, giving full width and a height fitted to
            // content. The edited attributes take effect only once they are set back on the window
            // below.
            attributes.width = -1;
        }
        if (attributes != null) {
            attributes.height = -2;
        }
        Window window4 = getWindow();
        if (window4 != null) {
            window4.setAttributes(attributes);
        }
        View findViewById = findViewById(R.id.tvVolume);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.tvVolume)");
        this.volumeText = (TextView) findViewById;
        View findViewById2 = findViewById(R.id.tvDuration);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.tvDuration)");
        this.durationText = (TextView) findViewById2;
        View findViewById3 = findViewById(R.id.rlVolume);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.rlVolume)");
        RelativeLayout relativeLayout = (RelativeLayout) findViewById3;
        View findViewById4 = findViewById(R.id.rlDuration);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.rlDuration)");
        RelativeLayout relativeLayout2 = (RelativeLayout) findViewById4;
        View findViewById5 = findViewById(R.id.ivSelected1);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(R.id.ivSelected1)");
        ImageView imageView = (ImageView) findViewById5;
        View findViewById6 = findViewById(R.id.ivSelected2);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(R.id.ivSelected2)");
        ImageView imageView2 = (ImageView) findViewById6;
        // The two literals differ, so this condition is always true and the cancel view is always
        // looked up. findViewById may still return null if the layout has no tvCancel.
        if (!Intrinsics.areEqual("BrandAlpha", "BrandBeta")) {
            this.cancelText = (TextView) findViewById(R.id.tvCancel);
        }
        ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.COMMON_WATER_CONSUMPTION, this.volumeText);
        this.durationText.setText(TextManager.Companion.getText(StringKey.PLAN_SETTINGS_DURATION));
        TextView textView = this.cancelText;
        if (textView != null) {
            textView.setText(TextManager.Companion.getText(StringKey.BUTTON_CANCEL_TEXT));
        }
        // One filter instance is shared by both check marks. SRC_IN paints each icon in the theme
        // colour while keeping its shape.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(ThemeColors.getColor(context, 1), PorterDuff.Mode.SRC_IN);
        imageView.setColorFilter(porterDuffColorFilter);
        imageView2.setColorFilter(porterDuffColorFilter);
        // Show the check mark for the current mode
        switch (planControlMode) {
            case MODE_WATER_USAGE:
                // 0 is VISIBLE and 4 is INVISIBLE. INVISIBLE keeps the hidden mark's space, so the
                // rows do not shift.
                imageView.setVisibility(0);
                imageView2.setVisibility(4);
                break;
            case MODE_DURATION:
                imageView.setVisibility(4);
                imageView2.setVisibility(0);
                break;
            // Any other mode leaves both marks at the visibility defined in the layout.
            default:
                break;
        }
        // Both row handlers share the same action. Each dismisses first and then passes its own
        // fixed mode, MODE_WATER_USAGE for the volume row and MODE_DURATION for the duration row.
        ClickBinder.bind(relativeLayout, new WaterUsageClickHandler(this, planModeSelectAction));
        ClickBinder.bind(relativeLayout2, new DurationClickHandler(this, planModeSelectAction));
        TextView textView2 = this.cancelText;
        if (textView2 != null) {
            ClickBinder.bind(textView2, new DismissClickHandler(this));
        }
    }
}
