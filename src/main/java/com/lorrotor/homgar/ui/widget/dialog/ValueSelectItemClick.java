/*
 * Item-click handler of arity four, shaped like an AdapterView item click, that looks up the
 * tapped row's ValueBean in the dialog's item list, passes it to the callback, and dismisses the
 * dialog.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;
import android.widget.AdapterView;

import app.ui.adapter.ValueSelectAdapter;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ValueSelectItemClick extends Lambda<Unit> implements Function4<AdapterView<?>, View, Integer, Long, Unit> {
    public final ValueSelectDialog.DialogBuilder $dialogBuilder;
    public final Function1<ValueSelectAdapter.ValueBean, Unit> $callback;

    public ValueSelectItemClick(ValueSelectDialog.DialogBuilder dialogBuilder, Function1<? super ValueSelectAdapter.ValueBean, ?> callback) {
        super(4);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = (Function1<ValueSelectAdapter.ValueBean, Unit>) callback;
    }

    @Override
    public final Unit invoke(AdapterView<?> adapterView, View view, Integer position, Long id) {
        // Only the adapter view and the row view are null-checked; the row id is never read.
        Intrinsics.checkNotNullParameter(adapterView, "<anonymous parameter 0>");
        Intrinsics.checkNotNullParameter(view, "<anonymous parameter 1>");
        // Unboxing throws if position is null.
        int index = position.intValue();
        // The tapped row's index reads dialog.items directly. items must therefore match the
        // adapter's rows in both order and size.
        Object obj = this.$dialogBuilder.getDialog().getItems().get(index);
        Intrinsics.checkNotNullExpressionValue(obj, "dialog.items[position]");
        // The callback runs before dismiss(), and a null entry is rejected just above, so the
        // callback never receives null.
        this.$callback.invoke((ValueSelectAdapter.ValueBean) obj);
        this.$dialogBuilder.getDialog().dismiss();
        return Unit.INSTANCE;
    }
}
