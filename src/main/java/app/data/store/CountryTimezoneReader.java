/*
 * Turns the rows of a time zone cursor into Timezone objects and appends them to a list shared
 * with the caller. CountryTimezoneQuery creates this reader with its own country code and list.
 */
package app.data.store;

import android.database.Cursor;

import com.lorrotor.homgar.bean.Timezone;

import java.util.ArrayList;

import app.ui.adapter.ViewUtilsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class CountryTimezoneReader extends Lambda implements Function1 {
    public final String $countryCode;
    public final ArrayList<Timezone> $timezones;

    public CountryTimezoneReader(String str, ArrayList<Timezone> arrayList) {
        super(1);
        this.$countryCode = str;
        this.$timezones = arrayList;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        invoke((Cursor) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Cursor cursor) {
        Intrinsics.checkNotNullParameter(cursor, "$this$exec");
        while (cursor.moveToNext()) {
            // The country code is the value the query filtered on, not a column, so only zone_name
            // is read from each row. An empty cursor leaves the list as it was.
            Timezone timezone = new Timezone(this.$countryCode,
                    ViewUtilsKt.getStringColumn(cursor, "zone_name", "getString(getColumnIndex\u2026w(NewTimezoneTable.ZONE))"));
            this.$timezones.add(timezone);
        }
    }
}
