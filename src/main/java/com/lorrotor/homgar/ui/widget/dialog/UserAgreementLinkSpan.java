/*
 * Clickable span for a link in the agreement dialog's text. It is drawn in the ThemeColors colour
 * for index 1, with no underline, and a click passes 1 to the listener, where
 * PrivacyPolicyLinkSpan passes 0.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import theme.ThemeColors;

public final class UserAgreementLinkSpan extends ClickableSpan {
    public final AgreementDialog.DialogBuilder builder;
    public final Function1<Integer, Unit> listener;

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        Intrinsics.checkNotNullParameter(textPaint, "ds");
        // The base style is applied first so that the colour and the underline set next replace
        // its defaults rather than being replaced by them.
        super.updateDrawState(textPaint);
        textPaint.setColor(ThemeColors.getColor(this.builder.getContext(), 1));
        textPaint.setUnderlineText(false);
    }

    public UserAgreementLinkSpan(AgreementDialog.DialogBuilder dialogBuilder, Function1 listener) {
        this.listener = listener;
        this.builder = dialogBuilder;
    }

    @Override
    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "widget");
        this.listener.invoke(1);
    }
}
