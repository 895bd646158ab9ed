package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;
import android.widget.AdapterView;

import app.ui.adapter.ValueSelectAdapter;
import app.device3.CommonUtils;
import fi.m_2;
import pi.l_2;
import pi.r_2;
import qi.i_2;
import qi.j_2;

/**
 * Row-click action for the value list. It reports the chosen ValueBean first and closes the dialog
 * afterwards.
 */
public final class ValueSelectItemClick extends j_2 implements r_2<AdapterView<?>, View, Integer, Long, m_2> {
    public final ValueSelectDialog.DialogBuilder $dialogBuilder;
    public final l_2<ValueSelectAdapter.ValueBean, m_2> $callback;

    public ValueSelectItemClick(ValueSelectDialog.DialogBuilder dialogBuilder, l_2<? super ValueSelectAdapter.ValueBean, m_2> callback) {
        super(4);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = (l_2<ValueSelectAdapter.ValueBean, m_2>) callback;
    }

    @Override
    public final Object a(Object adapterView, Object view, Integer position, Long id) {
        int index = CommonUtils.checkParametersAndGetPosition(position, id, (AdapterView) adapterView, "<anonymous parameter 0>", (View) view, "<anonymous parameter 1>");
        // The tapped row's index reads dialog.datas directly. datas must therefore match the
        // adapter's rows in both order and size.
        Object obj = this.$dialogBuilder.dialog.datas.get(index);
        i_2.e(obj, "dialog.datas[position]");
        this.$callback.invoke((ValueSelectAdapter.ValueBean) obj);
        this.$dialogBuilder.dialog.dismiss();
        return m_2.a;
    }
}
