/*
 * Takes the first row of a timezone cursor, if any, and stores a Timezone built from its
 * country_code and zone_name columns in the shared holder. Any further rows are ignored.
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

public final class TimezoneRowReader extends Lambda implements Function1 {
    public final Ref.ObjectRef<Timezone> timezoneHolder;

    public TimezoneRowReader(Ref.ObjectRef<Timezone> timezoneHolder) {
        super(1);
        this.timezoneHolder = timezoneHolder;
    }

    @Override
    public final Object invoke(Object cursor) {
        Cursor query = (Cursor) cursor;
        Intrinsics.checkNotNullParameter(query, "$this$exec");
        // moveToNext is called once, so with several matches only the first in cursor order is
        // used. An empty cursor leaves the holder as it was.
        if (query.moveToNext()) {
            timezoneHolder.element = new Timezone(ViewUtilsKt.getStringColumn(query, "country_code", "getString(getColumnIndex…ewTimezoneTable.COUNTRY))"), ViewUtilsKt.getStringColumn(query, "zone_name", "getString(getColumnIndex…w(NewTimezoneTable.ZONE))"));
        }
        return Unit.INSTANCE;
    }
}
