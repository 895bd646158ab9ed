package com.lorrotor.homgar.ui.widget.dialog;

import app.ui.adapter.WebSelectAdapter;

import com.lorrotor.homgar.bean.UrlData;
import com.lorrotor.homgar.ui.activity.SelectDataListener;

import fi.m_2;
import pi.l_2;
import qi.i_2;

/**
 * Reports the selected URL entry and then dismisses the dialog, so the callback runs while the
 * dialog is still showing.
 */
public final class WebSelectUrlListener implements WebSelectAdapter.OnUrlSelectListener {
    public final l_2<UrlData, m_2> $callback;
    public final WebSelectDialog.DialogBuilder $dialogBuilder;

    public WebSelectUrlListener(SelectDataListener callback, WebSelectDialog.DialogBuilder dialogBuilder) {
        this.$callback = callback;
        this.$dialogBuilder = dialogBuilder;
    }

    @Override
    public final void onUrlSelected(UrlData urlData) {
        i_2.f(urlData, "urlData");
        this.$callback.invoke(urlData);
        this.$dialogBuilder.dialog.dismiss();
    }
}
