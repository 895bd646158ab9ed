/*
 * Builds a full-width, two-choice sheet at the bottom of the screen and reports the user's pick
 * through a callback. The version argument switches both the labels and the codes. With version 0
 * the rows read as irrigation and mist and report 1 and 2; any other version shows on and off and
 * reports 1 and 0. The initial selection decides which row's checkmark shows, and each row click
 * dismisses the dialog before calling back. An optional cancel row only dismisses.
 */
package app.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.ViewUtilsKt;
import com.lorrotor.homgar.ui.widget.dialog.BaseDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import app.ui.ClickBinder;
import theme.ThemeColors;

public final class ModeSelectDialog extends BaseDialog {

    public final TextView irrigationText;

    public final TextView mistText;

    /**
     * Not final because it stays null when the layout has no cancel view; each later use checks
     * for null first.
     */
    public TextView cancelText;

    /**
     * version selects the label set and the code mapping; initialSelection is a code in that
     * mapping; onSelected receives the code of the tapped row.
     */
    public ModeSelectDialog(Context context, final int version, int initialSelection, final Function1<? super Integer, ?> onSelected) {
        super(context);

        this.setContentView(com.lorrotor.homgar.R.layout.dialog_mode_select);
        Window window = this.getWindow();
        if (window != null) {
            // 80 is Gravity.BOTTOM, so the sheet sits against the bottom edge of the screen.
            window.setGravity(80);
        }

        window = this.getWindow();
        if (window != null) {
            window.setWindowAnimations(com.lorrotor.homgar.R.style.dialog_animation);
        }

        window = this.getWindow();
        WindowManager.LayoutParams layoutParams = null;
        if (window != null) {
            // The width and height edits below take effect only once this params object is written
            // back through setAttributes.
            layoutParams = window.getAttributes();
        }

        if (layoutParams != null) {
            // -1 is MATCH_PARENT, so the sheet spans the screen; -2 below is WRAP_CONTENT, so its
            // height follows the content.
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
        View tvIrrigation = this.findViewById(com.lorrotor.homgar.R.id.tvIrrigation);
        // Throws during construction if the layout lacks this view, instead of failing later on
        // first use.
        Intrinsics.checkNotNullExpressionValue(tvIrrigation, "findViewById(R.id.tvIrrigation)");
        this.irrigationText = (TextView) tvIrrigation;

        View tvMist = this.findViewById(com.lorrotor.homgar.R.id.tvMist);
        Intrinsics.checkNotNullExpressionValue(tvMist, "findViewById(R.id.tvMist)");
        this.mistText = (TextView) tvMist;

        View rlIrrigation = this.findViewById(com.lorrotor.homgar.R.id.rlIrrigation);
        Intrinsics.checkNotNullExpressionValue(rlIrrigation, "findViewById(R.id.rlIrrigation)");
        RelativeLayout irrigationLayout = (RelativeLayout) rlIrrigation;

        View rlMist = this.findViewById(com.lorrotor.homgar.R.id.rlMist);
        Intrinsics.checkNotNullExpressionValue(rlMist, "findViewById(R.id.rlMist)");
        RelativeLayout mistLayout = (RelativeLayout) rlMist;

        View ivSelected1 = this.findViewById(com.lorrotor.homgar.R.id.ivSelected1);
        Intrinsics.checkNotNullExpressionValue(ivSelected1, "findViewById(R.id.ivSelected1)");
        ImageView irrigationIcon = (ImageView) ivSelected1;

        View ivSelected2 = this.findViewById(com.lorrotor.homgar.R.id.ivSelected2);
        Intrinsics.checkNotNullExpressionValue(ivSelected2, "findViewById(R.id.ivSelected2)");
        ImageView mistIcon = (ImageView) ivSelected2;

        // Brand check: the cancel row is only looked up when the two brand names differ
        if (!Intrinsics.areEqual("BrandOne", "BrandTwo")) {
            // The two literals differ, so this lookup runs; findViewById still returns null when
            // the layout has no tvCancel, which is why cancelText is checked before each use.
            this.cancelText = (TextView) this.findViewById(com.lorrotor.homgar.R.id.tvCancel);
        }

        // Setup text content
        if (version == 0) {
            // The first row always reports code 1; only its label changes, from continuous
            // irrigation to on.
            ViewUtilsKt.setTextFromResult(
                    TextManager.lookup, StringKey.CONTROLLER_CONTINUOUS_IRRIGATION, this.irrigationText
            );
            this.mistText.setText(TextManager.TextLookup.getText(StringKey.CONTROLLER_MIST));
        } else {
            ViewUtilsKt.setTextFromResult(
                    TextManager.lookup, StringKey.STATE_ON, this.irrigationText
            );
            this.mistText.setText(TextManager.TextLookup.getText(StringKey.STATE_OFF));
        }

        if (this.cancelText != null) {
            ViewUtilsKt.setTextFromResult(
                    TextManager.lookup, StringKey.BUTTON_CANCEL_TEXT, this.cancelText
            );
        }

        // Handle color filtering
        int accentColor = ThemeColors.getColor(context, 1);
        // SRC_IN paints the accent color over the icon's opaque pixels only, so both checkmarks
        // keep their shape and take the theme color; the two icons share one filter instance.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
                accentColor, PorterDuff.Mode.SRC_IN
        );
        irrigationIcon.setColorFilter(colorFilter);
        mistIcon.setColorFilter(colorFilter);

        // Log selection state
        Logger.logError("ModeSelectDialog", "select:" + initialSelection);

        // Set initial visibility based on mode and selection
        if (version == 0) {
            // Version 0 codes: 1 marks the irrigation row and 2 the mist row. 4 is INVISIBLE, so
            // the hidden checkmark keeps its space. Any other code leaves both icons as the layout
            // defines them.
            switch (initialSelection) {
                case 1: {
                    irrigationIcon.setVisibility(0);
                    mistIcon.setVisibility(4);
                    break;
                }
                case 2: {
                    irrigationIcon.setVisibility(4);
                    mistIcon.setVisibility(0);
                    break;
                }
            }
        } else {
            // Other versions: 1 marks the on row and 0 the off row; for example, initialSelection
            // 0 shows only the second row's checkmark.
            switch (initialSelection) {
                case 0: {
                    irrigationIcon.setVisibility(4);
                    mistIcon.setVisibility(0);
                    break;
                }
                case 1: {
                    irrigationIcon.setVisibility(0);
                    mistIcon.setVisibility(4);
                    break;
                }
            }
        }

        // Setup click listeners
        final class IrrigationClick extends Lambda implements Function1 {
            IrrigationClick() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                Intrinsics.checkNotNullParameter((View) o, "it");
                // Dismiss comes first, so the callback runs after the sheet has begun closing.
                ModeSelectDialog.this.dismiss();
                onSelected.invoke(1);
                return Unit.INSTANCE;
            }
        }
        ClickBinder.bindClick(irrigationLayout, new IrrigationClick());

        final class MistClick extends Lambda implements Function1 {
            MistClick() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                Intrinsics.checkNotNullParameter((View) o, "it");
                ModeSelectDialog.this.dismiss();
                // The second row's code depends on version: version 0 reports 2 (mist) and any
                // other version reports 0 (off), matching the codes used for the initial
                // checkmark.
                onSelected.invoke(version == 0 ? 2 : 0);
                return Unit.INSTANCE;
            }
        }
        ClickBinder.bindClick(mistLayout, new MistClick());

        // The cancel handler is bound only when the cancel view was found, and it closes the sheet
        // without calling onSelected.
        if (this.cancelText != null) {
            final class CancelClick extends Lambda implements Function1 {
                CancelClick() {
                    super(1);
                }

                @Override
                public final Object invoke(Object o) {
                    Intrinsics.checkNotNullParameter((View) o, "it");
                    ModeSelectDialog.this.dismiss();
                    return Unit.INSTANCE;
                }
            }
            ClickBinder.bindClick(this.cancelText, new CancelClick());
        }
    }
}
