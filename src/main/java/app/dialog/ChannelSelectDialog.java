/*
 * Bottom sheet that lets the user pick one of three channels, with all work done in the
 * constructor. The constructor inflates the layout, stretches the window to full width and labels
 * each row with the localized channel word plus its number. It then tints the three check icons
 * with one theme color and shows only the icon matching curChannel. Each row is bound to a small
 * Function1 that dismisses the dialog and then passes 1, 2 or 3 to the caller's listener, while
 * cancel only dismisses.
 */
package app.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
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
import theme.ThemeColors;
import app.ui.ClickBinder;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 *  通道选择器
 */
public final class ChannelSelectDialog extends BaseDialog {
    /**
     * Row labels are looked up once in the constructor; findViewById yields null when the layout
     * lacks the id, which would fail at the first setText.
     */
    public final TextView channel1Text;
    public final TextView channel2Text;
    public final TextView channel3Text;
    /**
     * Left non-final and null-checked before each use, so a layout without tvCancel simply gets no
     * cancel text or handler.
     */
    public TextView cancelText;

    public ChannelSelectDialog(Context context, int curChannel, Function1<? super Integer, ?> listener){
        super(context);
        setContentView(R.layout.dialog_channel_select);
        Window window = getWindow();
        if (window != null){
            window.setGravity(Gravity.BOTTOM);
        }
        // Each window step re-reads getWindow() and skips itself when the dialog has no window.
        window = getWindow();
        if (window != null){
            window.setWindowAnimations(R.style.dialog_animation);
        }
        Window window1 = getWindow();
        // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT; editing the attributes object
        // alone does not resize the window, the setAttributes call below applies the change.
        WindowManager.LayoutParams layoutParams = window1 != null ? window1.getAttributes() : null;
        if (layoutParams != null) {
            layoutParams.width = -1;
        }
        if (layoutParams != null) {
            layoutParams.height = -2;
        }
        Window window2 = getWindow();
        if (window2 != null) {
            window2.setAttributes(layoutParams);
        }
        // 通道1
        View channel1TextView = findViewById(R.id.tvChannel1);
        this.channel1Text = (TextView)channel1TextView;
        View channel2TextView = findViewById(R.id.tvChannel2);
        this.channel2Text = (TextView )channel2TextView;
        View channel3TextView = findViewById(R.id.tvChannel3);
        this.channel3Text = (TextView)channel3TextView;
        // The whole row layouts, not only the labels, receive the click handlers below.
        View channel1LayoutView = findViewById(R.id.rlChannel1);
        RelativeLayout channel1Layout = (RelativeLayout)channel1LayoutView;
        View channel2LayoutView = findViewById(R.id.rlChannel2);
        RelativeLayout channel2Layout = (RelativeLayout)channel2LayoutView;
        View channel3LayoutView = findViewById(R.id.rlChannel3);
        RelativeLayout channel3Layout = (RelativeLayout)channel3LayoutView;
        View channel1SelectedView = findViewById(R.id.ivSelected1);
        ImageView channel1Selected = (ImageView)channel1SelectedView;
        View channel2SelectedView = findViewById(R.id.ivSelected2);
        ImageView channel2Selected = (ImageView)channel2SelectedView;
        View channel3SelectedView = findViewById(R.id.ivSelected3);
        ImageView channel3Selected = (ImageView)channel3SelectedView;
        if (!"Fernwick".equals("Mistvale")) {
            this.cancelText = (TextView)findViewById(R.id.tvCancel);
        }
        StringKey channelKey = StringKey.DEVICE_CHANNEL;
        // Each label is the looked-up text plus a space and the row number, e.g. a lookup result
        // "Channel" gives "Channel 2" on the second row.
        this.channel1Text.setText(TextManager.TextLookup.getText(channelKey) + " 1");
        this.channel2Text.setText(TextManager.TextLookup.getText(channelKey) + " 2");
        this.channel3Text.setText(TextManager.TextLookup.getText(channelKey) + " 3");
        TextView cancel = this.cancelText;
        if (cancel != null) {
            cancel.setText(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT));
        }

        // One filter object is shared by all three icons; SRC_IN paints the theme color over the
        // icon's opaque pixels, so the icon keeps its shape.
        int color = ThemeColors.getColor(context, 1);
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        channel1Selected.setColorFilter(colorFilter);
        channel2Selected.setColorFilter(colorFilter);
        channel3Selected.setColorFilter(colorFilter);
        // A curChannel outside 1 to 3 matches no case, so all three icons keep the visibility set
        // in the layout. INVISIBLE rather than GONE keeps each icon's space, so rows do not shift.
        switch(curChannel) {
            case 1:
                channel1Selected.setVisibility(View.VISIBLE);
                channel2Selected.setVisibility(View.INVISIBLE);
                channel3Selected.setVisibility(View.INVISIBLE);
                break;
            case 2:
                channel1Selected.setVisibility(View.INVISIBLE);
                channel2Selected.setVisibility(View.VISIBLE);
                channel3Selected.setVisibility(View.INVISIBLE);
                break;
            case 3:
                channel1Selected.setVisibility(View.INVISIBLE);
                channel2Selected.setVisibility(View.INVISIBLE);
                channel3Selected.setVisibility(View.VISIBLE);
                break;
        }
        // Captured as a final local so the local listener classes below can reach it.
        final Function1<? super Integer, ?> listener2 = listener;
        // Each handler is a Kotlin-style one-argument function: the Object overload casts to View
        // and returns Unit.INSTANCE, and the typed overload does the work.
        final class Channel1ClickListener extends Lambda implements Function1 {
            Channel1ClickListener() {
                super(1);
            }

            @Override
            public Object invoke(Object view) {
                this.invoke((View)view);
                return Unit.INSTANCE;
            }

            public final void invoke(@org.jetbrains.annotations.NotNull View it) {
                // dismiss() runs before the callback, so the sheet is already closing when the
                // listener receives the channel, and an exception from the listener cannot keep it
                // open.
                dismiss();
                listener2.invoke(1);
            }
        }
        ClickBinder.bind(channel1Layout, new Channel1ClickListener());
        final class Channel2ClickListener extends Lambda implements Function1 {
            Channel2ClickListener() {
                super(1);
            }

            @Override
            public Object invoke(Object view) {
                this.invoke((View)view);
                return Unit.INSTANCE;
            }

            public final void invoke(@org.jetbrains.annotations.NotNull View it) {
                dismiss();
                listener2.invoke(2);
            }
        }
        ClickBinder.bind(channel2Layout, new Channel2ClickListener());
        final class Channel3ClickListener extends Lambda implements Function1 {
            Channel3ClickListener() {
                super(1);
            }

            @Override
            public Object invoke(Object view) {
                this.invoke((View)view);
                return Unit.INSTANCE;
            }

            public final void invoke(@org.jetbrains.annotations.NotNull View it) {
                dismiss();
                listener2.invoke(3);
            }
        }
        ClickBinder.bind(channel3Layout, new Channel3ClickListener());
        // Cancel closes the dialog without calling the listener, so the caller never learns of a
        // selection.
        TextView cancelView = this.cancelText;
        if (cancelView != null) {
            final class CancelClickListener extends Lambda implements Function1 {
                CancelClickListener() {
                    super(1);
                }

                @Override
                public Object invoke(Object view) {
                    this.invoke((View)view);
                    return Unit.INSTANCE;
                }

                public final void invoke(@org.jetbrains.annotations.NotNull View it) {
                    dismiss();
                }
            }
            ClickBinder.bind(cancelView, new CancelClickListener());
        }

    }
}
