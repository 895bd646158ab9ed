/*
 * Makes a stretch of DurationPickerDialog text clickable: onClick runs the stored no-argument
 * action, and drawing shows the span as an underlined link in a theme colour from the dialog's
 * context.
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

public final class ColoredLinkSpanCopy extends ClickableSpan {
    public final Function0<Unit> onClickAction;
    public final DurationPickerDialog host;

    public ColoredLinkSpanCopy(Function0<Unit> function0, DurationPickerDialog durationPickerDialog) {
        this.onClickAction = function0;
        this.host = durationPickerDialog;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "widget");
        // The action's Unit result is discarded.
        this.onClickAction.invoke();
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        Intrinsics.checkNotNullParameter(textPaint, "ds");
        // Base styling is applied first so that the colour and underline set afterwards take
        // precedence.
        super.updateDrawState(textPaint);
        DurationPickerDialog durationPickerDialog = this.host;
        Context context = durationPickerDialog.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        textPaint.setColor(ThemeColors.getColor(context, 1));
        textPaint.setUnderlineText(true);
    }
}
