package com.lorrotor.homgar.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;

import java.math.BigDecimal;

import app.dialog.WaterVolumeDismissListener;
import app.dialog.WaterVolumeTextWatcher;
import app.text.TextManager;
import app.ui.listeners.InviteAccountFocusListener;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import text.StringKey;

/**
 * Asks for a water volume, in litres or (when the home counts in gallons) in gallons. The type
 * sets the limits the confirm button applies (WaterVolumeConfirm): 0 a plan's volume (0.3 to 6000
 * litres), 1 a usage warning (whole litres, 10 to 65535), 2 any value, 3 an auto-flushing threshold
 * (0.3 to 3999 litres). Confirm is disabled while the text is not a number within the limit.
 */
public class WaterVolumeDialog extends Dialog {
    public static final int DEFAULT_INDEX = 0;
    private static final float LITRES_TO_GALLONS = 0.2642f;

    public final Context context;
    public int type;
    /** The largest value the text may hold, in the unit the home shows. */
    public float maxVolume;
    public final TextView titleText;
    public final ImageView ivIcon;
    public final EditText editText;
    /** The same input field under the names its callers use. */
    public final EditText etInput;
    public final EditText input;
    public final EditText inputText;
    public final TextView cancelText;
    public final TextView confirmText;

    public WaterVolumeDialog(Context context) {
        super(context);
        this.context = context;
        int padding = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(context.getColor(android.R.color.white));

        this.titleText = new TextView(context);
        this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        this.titleText.setGravity(Gravity.CENTER);
        root.addView(this.titleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        this.ivIcon = new ImageView(context);
        this.ivIcon.setImageResource(R.mipmap.img_water_usage);
        inputRow.addView(this.ivIcon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        this.editText = new EditText(context);
        this.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        this.editText.setSingleLine(true);
        inputRow.addView(this.editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        this.etInput = this.editText;
        this.input = this.editText;
        this.inputText = this.editText;
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = padding;
        root.addView(inputRow, rowParams);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        this.cancelText = button(context, TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT));
        this.confirmText = button(context, TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT));
        this.confirmText.setTextColor(context.getColor(R.color.color_606060));
        buttons.addView(this.cancelText, new LinearLayout.LayoutParams(0, dp(48), 1f));
        buttons.addView(this.confirmText, new LinearLayout.LayoutParams(0, dp(48), 1f));
        root.addView(buttons, rowParams);
        setContentView(root);

        this.cancelText.setOnClickListener(new WaterVolumeDismissListener(this)::invoke);
        this.editText.addTextChangedListener(new WaterVolumeTextWatcher(this));
        this.editText.setOnFocusChangeListener(new InviteAccountFocusListener(this, 1));
        setType(0);
    }

    private TextView button(Context context, String text) {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setText(text);
        return button;
    }

    private int dp(int value) {
        return (int) (value * this.context.getResources().getDisplayMetrics().density);
    }

    private static boolean inGallons() {
        Home home = Business.INSTANCE.getMHome();
        return home != null && home.getVolumeUnit() != 0;
    }

    /** Sets the type and the largest value the text may hold for it. */
    void setType(int type) {
        this.type = type;
        float litres;
        switch (type) {
            case 1:
                litres = 65535f;
                break;
            case 2:
                litres = Float.MAX_VALUE;
                break;
            case 3:
                litres = 3999f;
                break;
            default:
                litres = 6000f;
                break;
        }
        this.maxVolume = type == 2 || !inGallons() ? litres : litres * LITRES_TO_GALLONS;
    }

    /** Focuses the input and puts the cursor after its text. */
    public void requestInputFocus() {
        this.editText.requestFocus();
        this.editText.setSelection(this.editText.getText().length());
    }

    /** Shows a volume in litres in the home's unit: whole numbers for type 1, else one decimal. */
    void showVolume(float litres) {
        float shown = inGallons() ? litres * LITRES_TO_GALLONS : litres;
        BigDecimal value = new BigDecimal(String.valueOf(shown)).setScale(this.type == 1 ? 0 : 1, BigDecimal.ROUND_HALF_UP);
        this.editText.setText(value.stripTrailingZeros().toPlainString());
    }

    /** Builds the dialog; the confirm callback gets the entered volume in litres. */
    public static class DialogBuilder {
        public final WaterVolumeDialog dialog;

        public DialogBuilder(Context context) {
            this.dialog = new WaterVolumeDialog(context);
        }

        public WaterVolumeDialog getDialog() {
            return this.dialog;
        }

        /** The volume type and the input's hint. */
        public DialogBuilder setHint(int type, String hint) {
            this.dialog.setType(type);
            this.dialog.editText.setHint(hint);
            return this;
        }

        public DialogBuilder setInputHint(int type, String hint) {
            return setHint(type, hint);
        }

        public DialogBuilder setLabel(int type, String hint) {
            return setHint(type, hint);
        }

        /** The volume type and the dialog's title. */
        public DialogBuilder setTitle(int type, String title) {
            this.dialog.setType(type);
            this.dialog.titleText.setText(title);
            return this;
        }

        /** The volume shown at first, in litres. */
        public DialogBuilder setVolume(float litres) {
            this.dialog.showVolume(litres);
            return this;
        }

        public DialogBuilder setValue(float litres) {
            return setVolume(litres);
        }

        public DialogBuilder setValue(int litres) {
            return setVolume(litres);
        }

        /** The confirm button's text and what it does with the entered volume. */
        public DialogBuilder setPositiveButton(String text, Function2<? super WaterVolumeDialog, ? super Float, ?> callback) {
            this.dialog.confirmText.setText(text);
            // Callers hand in Kotlin lambdas and Java Function2 classes; only the arguments matter here.
            @SuppressWarnings("unchecked")
            WaterVolumeConfirm confirm = new WaterVolumeConfirm(this, (Function2<? super WaterVolumeDialog, ? super Float, Unit>) callback);
            this.dialog.confirmText.setOnClickListener(confirm::invoke);
            return this;
        }

        public DialogBuilder setConfirmListener(String text, Function2<? super WaterVolumeDialog, ? super Float, ?> callback) {
            return setPositiveButton(text, callback);
        }

        public DialogBuilder setPositive(String text, Function2<? super WaterVolumeDialog, ? super Float, ?> callback) {
            return setPositiveButton(text, callback);
        }

        public DialogBuilder setConfirmButton(String text, Function2<? super WaterVolumeDialog, ? super Float, ?> callback) {
            return setPositiveButton(text, callback);
        }
    }
}
