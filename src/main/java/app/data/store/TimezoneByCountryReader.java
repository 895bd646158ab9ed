/*
 * Reads only the first row of a cursor. If there is one, it stores a Timezone built from that
 * row's country_code column and the zone name given here, not a zone read from the row. With no
 * rows the holder keeps whatever it already had.
 */
package app.data.store;

import android.database.Cursor;

import app.ui.adapter.ViewUtilsKt;

import com.lorrotor.homgar.bean.Timezone;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class TimezoneByCountryReader extends Lambda implements Function1 {
    /**
     * Shared with the caller, who reads element after the query has run.
     */
    public final Ref.ObjectRef<Timezone> timezoneHolder;
    public final String zoneName;

    public TimezoneByCountryReader(String zoneName, Ref.ObjectRef timezoneHolder) {
        super(1);
        this.timezoneHolder = timezoneHolder;
        this.zoneName = zoneName;
    }

    @Override
    public final Object invoke(Object db) {
        Cursor query = (Cursor) db;
        Intrinsics.checkNotNullParameter(query, "$this$exec");
        if (query.moveToNext()) {
            timezoneHolder.element = new Timezone(ViewUtilsKt.getStringColumn(query, "country_code", "getString(getColumnIndex…ewTimezoneTable.COUNTRY))"), zoneName);
        }
        return Unit.INSTANCE;
    }
}
