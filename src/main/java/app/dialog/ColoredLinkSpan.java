/*
 * Clickable span for text in a DurationPickerDialog: a tap runs the stored action, and every
 * redraw paints the span underlined in a theme colour resolved from the host dialog's context.
 */
package app.dialog;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import theme.ThemeColors;

public final class ColoredLinkSpan extends ClickableSpan {
    public final Function0<?> onClickAction;
    public final DurationPickerDialog host;

    public ColoredLinkSpan(Function0<?> function0, DurationPickerDialog durationPickerDialog) {
        this.onClickAction = function0;
        this.host = durationPickerDialog;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "widget");
        this.onClickAction.invoke();
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        Intrinsics.checkNotNullParameter(textPaint, "ds");
        // The base call applies the default link styling; the two setters below then override its
        // colour and force the underline on.
        super.updateDrawState(textPaint);
        DurationPickerDialog durationPickerDialog = this.host;
        // The host's context is read on every redraw rather than cached.
        Context context = durationPickerDialog.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        textPaint.setColor(ThemeColors.getColor(context, 1));
        textPaint.setUnderlineText(true);
    }
}
