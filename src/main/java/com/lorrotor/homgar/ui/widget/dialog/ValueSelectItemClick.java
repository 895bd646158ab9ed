package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;
import android.widget.AdapterView;

import app.ui.adapter.ValueSelectAdapter;
import app.device3.CommonUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Row-click action for the value list. It reports the chosen ValueBean first and closes the dialog
 * afterwards.
 */
public final class ValueSelectItemClick extends Lambda implements Function4<AdapterView<?>, View, Integer, Long, Unit> {
    public final ValueSelectDialog.DialogBuilder $dialogBuilder;
    public final Function1<ValueSelectAdapter.ValueBean, Unit> $callback;

    public ValueSelectItemClick(ValueSelectDialog.DialogBuilder dialogBuilder, Function1<? super ValueSelectAdapter.ValueBean, ?> callback) {
        super(4);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = (Function1<ValueSelectAdapter.ValueBean, Unit>) callback;
    }

    @Override
    public final Object a(Object adapterView, Object view, Integer position, Long id) {
        int index = CommonUtils.checkParametersAndGetPosition(position, id, (AdapterView) adapterView, "<anonymous parameter 0>", (View) view, "<anonymous parameter 1>");
        // The tapped row's index reads dialog.datas directly. datas must therefore match the
        // adapter's rows in both order and size.
        Object obj = this.$dialogBuilder.dialog.datas.get(index);
        Intrinsics.checkNotNullExpressionValue(obj, "dialog.datas[position]");
        this.$callback.invoke((ValueSelectAdapter.ValueBean) obj);
        this.$dialogBuilder.dialog.dismiss();
        return Unit.INSTANCE;
    }
}
