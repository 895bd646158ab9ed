/*
 * Click handler for the date format at index 7 in the unit select dialog. After the dialog is
 * dismissed, the entry's id and format string go to the DateFormatSetter listener, which shows the
 * string and saves the id as the fragment's date format code.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import com.lorrotor.homgar.bean.DateFormat;
import com.lorrotor.homgar.ui.fragment.home.DateFormatSetter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class UnitSelectFormat7Click extends Lambda implements Function1 {
    public final UnitSelectDialog.DialogBuilder builder;
    public final Function2<Integer, String, Unit> listener;

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter(obj, "it");
        this.builder.getDialog().dismiss();
        // The list must reach index 7; a null entry there throws on the next line before any
        // callback.
        DateFormat dateFormat = this.builder.getDateFormats().get(7);
        Intrinsics.checkNotNullExpressionValue(dateFormat, "list[7]");
        this.listener.invoke(dateFormat.getId(), dateFormat.getFormat());
        return Unit.INSTANCE;
    }

    public UnitSelectFormat7Click(UnitSelectDialog.DialogBuilder dialogBuilder, DateFormatSetter dateFormatSetter) {
        super(1);
        this.builder = dialogBuilder;
        this.listener = dateFormatSetter;
    }
}
