/*
 * Reads every row of a TimezoneTable cursor into a Timezone of country code and zone name,
 * appending each to a caller-owned list in cursor order. TimezoneLookup uses it to load the full
 * table for its fallback match.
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

public final class TimezoneListReader extends Lambda implements Function1 {
    public final ArrayList<Timezone> $result;

    public TimezoneListReader(ArrayList<Timezone> arrayList) {
        super(1);
        this.$result = arrayList;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        invoke((Cursor) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Cursor cursor) {
        Intrinsics.checkNotNullParameter(cursor, "$this$exec");
        // Unlike CountryTimezoneReader, this reader takes the country from each row's country_code
        // column, so it works on unfiltered queries. An empty cursor adds nothing.
        while (cursor.moveToNext()) {
            this.$result.add(new Timezone(
                    ViewUtilsKt.getStringColumn(cursor, "country_code",
                            "getString(getColumnIndex\u2026ewTimezoneTable.COUNTRY))"),
                    ViewUtilsKt.getStringColumn(cursor, "zone_name",
                            "getString(getColumnIndex\u2026w(NewTimezoneTable.ZONE))")
            ));
        }
    }
}
