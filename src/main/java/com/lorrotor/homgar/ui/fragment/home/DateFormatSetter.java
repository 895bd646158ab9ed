/*
 * Receives a date format choice as a numeric code plus a display string. It shows the string
 * itself in the fragment's tvDate and stores the code in dateFormatCode. The UnitSelectFormat
 * click handlers call it with the id and format of an entry in the dialog's date format list.
 */
package com.lorrotor.homgar.ui.fragment.home;

import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DateFormatSetter extends Lambda implements Function2 {
    public final UnitSettingsFragment fragment;

    @Override
    public final Object invoke(Object obj, Object obj1) {
        int value = ((Number) obj).intValue();
        String format = (String) obj1;
        // A null format throws here, before the view or the stored code change.
        Intrinsics.checkNotNullParameter(format, "format");
        TextView textView = fragment.tvDate;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvDate");
            throw null;
        }
        textView.setText(format);
        fragment.dateFormatCode = value;
        return Unit.INSTANCE;
    }

    public DateFormatSetter(UnitSettingsFragment unitSettingsFragment) {
        // super(2) gives the Lambda base the two-argument arity used by invoke.
        super(2);
        this.fragment = unitSettingsFragment;
    }
}
