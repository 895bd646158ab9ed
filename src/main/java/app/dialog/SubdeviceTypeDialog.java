/*
 * Bottom sheet that asks whether to add an existing or a new subdevice and reports the answer as a
 * code: 1 for the existing-device row and 0 for the new-device row. Each choice dismisses the
 * sheet first and then calls onSelected; the cancel row dismisses without calling it. The window
 * is placed at the bottom, full width, with its height wrapping the content.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.ViewUtilsKt;
import com.lorrotor.homgar.ui.widget.dialog.BaseDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import app.ui.ClickBinder;

public final class SubdeviceTypeDialog extends BaseDialog {

    public final TextView existingText;

    public final TextView newDeviceText;

    public final TextView cancelText;

    /**
     * onSelected receives exactly one code per choice click and is never called on cancel.
     */
    public SubdeviceTypeDialog(Context context, final Function1<? super Integer, Unit> onSelected) {
        super(context);

        this.setContentView(com.lorrotor.homgar.R.layout.dialog_choose_subdevice_type);
        Window window = this.getWindow();
        if (window != null) {
            // 80 is Gravity.BOTTOM.
            window.setGravity(80);
        }

        window = this.getWindow();
        if (window != null) {
            window.setWindowAnimations(com.lorrotor.homgar.R.style.dialog_animation);
        }

        window = this.getWindow();
        WindowManager.LayoutParams layoutParams = null;
        if (window != null) {
            layoutParams = window.getAttributes();
        }

        if (layoutParams != null) {
            // -1 is MATCH_PARENT and -2 below is WRAP_CONTENT; the edited attributes take effect
            // only when written back through setAttributes.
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
        View tvExisting = this.findViewById(com.lorrotor.homgar.R.id.tvExisting);
        // Each lookup throws during construction if the layout lacks the view, so all six ids must
        // exist in the layout.
        Intrinsics.checkNotNullExpressionValue(tvExisting, "findViewById(R.id.tvExisting)");
        this.existingText = (TextView) tvExisting;

        View tvNewDevice = this.findViewById(com.lorrotor.homgar.R.id.tvNewDevice);
        Intrinsics.checkNotNullExpressionValue(tvNewDevice, "findViewById(R.id.tvNewDevice)");
        this.newDeviceText = (TextView) tvNewDevice;

        View tvCancel = this.findViewById(com.lorrotor.homgar.R.id.tvCancel);
        Intrinsics.checkNotNullExpressionValue(tvCancel, "findViewById(R.id.tvCancel)");
        this.cancelText = (TextView) tvCancel;

        View rlExisting = this.findViewById(com.lorrotor.homgar.R.id.rlExisting);
        Intrinsics.checkNotNullExpressionValue(rlExisting, "findViewById(R.id.rlExisting)");
        // Clicks are bound to the row layouts, not the text views, so a tap anywhere in a row
        // counts.
        RelativeLayout existingLayout = (RelativeLayout) rlExisting;

        View rlNewDevice = this.findViewById(com.lorrotor.homgar.R.id.rlNewDevice);
        Intrinsics.checkNotNullExpressionValue(rlNewDevice, "findViewById(R.id.rlNewDevice)");
        RelativeLayout newDeviceLayout = (RelativeLayout) rlNewDevice;

        View rlCancel = this.findViewById(com.lorrotor.homgar.R.id.rlCancel);
        Intrinsics.checkNotNullExpressionValue(rlCancel, "findViewById(R.id.rlCancel)");
        RelativeLayout cancelLayout = (RelativeLayout) rlCancel;

        // Setup text content
        ViewUtilsKt.setTextFromResult(
                TextManager.lookup, StringKey.TRANSFER_DEVICE_ADD_EXISITING, this.existingText
        );
        this.newDeviceText.setText(TextManager.TextLookup.getText(StringKey.TRANSFER_DEVICE_ADD_NEW));
        this.cancelText.setText(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT));

        // Setup click listeners
        final class ExistingClick extends Lambda implements Function1 {
            ExistingClick() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                Intrinsics.checkNotNullParameter((View) o, "it");
                // The sheet is dismissed before onSelected runs with 1.
                SubdeviceTypeDialog.this.dismiss();
                onSelected.invoke(1);
                return Unit.INSTANCE;
            }
        }
        ClickBinder.bindClick(existingLayout, new ExistingClick());

        final class NewDeviceClick extends Lambda implements Function1 {
            NewDeviceClick() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                Intrinsics.checkNotNullParameter((View) o, "it");
                SubdeviceTypeDialog.this.dismiss();
                // 0 marks a new device; it is not a cancel signal, because cancel reports nothing
                // at all.
                onSelected.invoke(0);
                return Unit.INSTANCE;
            }
        }
        ClickBinder.bindClick(newDeviceLayout, new NewDeviceClick());

        final class CancelClick extends Lambda implements Function1 {
            CancelClick() {
                super(1);
            }

            @Override
            public final Object invoke(Object o) {
                Intrinsics.checkNotNullParameter((View) o, "it");
                // Cancel only closes the sheet; the caller learns of it only because no callback
                // arrives.
                SubdeviceTypeDialog.this.dismiss();
                return Unit.INSTANCE;
            }
        }
        ClickBinder.bindClick(cancelLayout, new CancelClick());
    }
}
