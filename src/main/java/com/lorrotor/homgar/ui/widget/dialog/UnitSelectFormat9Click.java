package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import com.lorrotor.homgar.bean.DateFormat;
import com.lorrotor.homgar.ui.fragment.home.DateFormatSetter;

import fi.m_2;
import pi.l_2;
import pi.p_2;
import qi.i_2;
import qi.j_2;

/**
 * Click action for date format entry 9. It closes the dialog and reports that entry's id and
 * format string.
 */
public final class UnitSelectFormat9Click extends j_2 implements l_2 {
    public final UnitSelectDialog.DialogBuilder $dialogBuilder;
    public final p_2<Integer, String, m_2> $callback;

    public UnitSelectFormat9Click(UnitSelectDialog.DialogBuilder dialogBuilder, DateFormatSetter callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = callback;
    }

    @Override
    public final Object invoke(Object it) {
        i_2.f((View) it, "it");
        this.$dialogBuilder.dialog.dismiss();
        // dateFormats must hold at least 10 entries, or get(9) throws.
        Object item = this.$dialogBuilder.dateFormats.get(9);
        i_2.e(item, "list[9]");
        DateFormat dateFormat = (DateFormat) item;
        this.$callback.c(dateFormat.getId(), dateFormat.getFormat());
        return m_2.a;
    }
}
