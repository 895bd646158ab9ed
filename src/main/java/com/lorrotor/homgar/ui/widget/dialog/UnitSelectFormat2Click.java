/*
 * Click handler of arity one that closes the unit selection dialog and reports the id and the
 * format string of the third entry in the builder's date format list to the callback.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import com.lorrotor.homgar.bean.DateFormat;
import com.lorrotor.homgar.ui.fragment.home.DateFormatSetter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class UnitSelectFormat2Click extends Lambda implements Function1 {
    public final UnitSelectDialog.DialogBuilder $dialogBuilder;
    public final Function2<Integer, String, Unit> $callback;

    public UnitSelectFormat2Click(UnitSelectDialog.DialogBuilder dialogBuilder, DateFormatSetter callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = callback;
    }

    @Override
    public final Object invoke(Object it) {
        Intrinsics.checkNotNullParameter((View) it, "it");
        // Dismissal comes before the lookup, so the dialog closes even if reading entry 2 fails.
        this.$dialogBuilder.getDialog().dismiss();
        Object item = this.$dialogBuilder.getDateFormats().get(2);
        // Throws if the entry at index 2 is null; the list must hold at least three entries.
        Intrinsics.checkNotNullExpressionValue(item, "list[2]");
        DateFormat dateFormat = (DateFormat) item;
        this.$callback.invoke(dateFormat.getId(), dateFormat.getFormat());
        return Unit.INSTANCE;
    }
}
