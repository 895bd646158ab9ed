/*
 * Makes a span of text tappable: a tap runs the stored no-argument action, and the span is drawn
 * in a fixed orange colour with an underline.
 */
package app.text;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ActionClickableSpan extends ClickableSpan {
    public final Function0<Unit> action;

    public ActionClickableSpan(Function0<Unit> action) {
        this.action = action;
    }

    @Override // android.text.style.ClickableSpan
    public void onClick(View widget) {
        Intrinsics.checkNotNullParameter(widget, "widget");
        this.action.invoke();
    }

    @Override // android.text.style.CharacterStyle
    public void updateDrawState(TextPaint ds) {
        Intrinsics.checkNotNullParameter(ds, "ds");
        // The base call runs first so that the colour and underline set below replace the default
        // link styling rather than being overwritten by it.
        super.updateDrawState(ds);
        ds.setColor(Color.parseColor("#FF7D00"));
        ds.setUnderlineText(true);
    }
}
