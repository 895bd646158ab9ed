/*
 * Adapter listener that forwards the selected UrlData to the callback and then dismisses the web
 * selection dialog.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import app.ui.adapter.WebSelectAdapter;

import com.lorrotor.homgar.bean.UrlData;
import com.lorrotor.homgar.ui.activity.SelectDataListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class WebSelectUrlListener implements WebSelectAdapter.OnUrlSelectListener {
    public final Function1<UrlData, Unit> $callback;
    public final WebSelectDialog.DialogBuilder $dialogBuilder;

    /**
     * The callback arrives as a SelectDataListener and is stored as a Function1 that takes
     * UrlData.
     */
    public WebSelectUrlListener(SelectDataListener callback, WebSelectDialog.DialogBuilder dialogBuilder) {
        this.$callback = callback;
        this.$dialogBuilder = dialogBuilder;
    }

    @Override
    public final void onUrlSelected(UrlData urlData) {
        Intrinsics.checkNotNullParameter(urlData, "urlData");
        // The callback runs before dismiss(), while the dialog is still showing.
        this.$callback.invoke(urlData);
        this.$dialogBuilder.dialog.dismiss();
    }
}
