/*
 * Looks up TimezoneTable by exact zone_name and lets TimezoneRowReader put the first match into
 * the shared holder. The caller reads holder.element afterwards, and it stays unchanged when no
 * row matches.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.Timezone;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import org.jetbrains.anko.db.SelectQueryBuilder;
import org.jetbrains.anko.db.DatabaseKt;

public final class TimezoneByZoneQuery extends Lambda implements Function1 {
    public final String zoneName;
    public final Ref.ObjectRef<Timezone> timezoneHolder;

    public TimezoneByZoneQuery(String zoneName, Ref.ObjectRef<Timezone> timezoneHolder) {
        super(1);
        this.zoneName = zoneName;
        this.timezoneHolder = timezoneHolder;
    }

    @Override
    public final Object invoke(Object db) {
        SQLiteDatabase database = (SQLiteDatabase) db;
        Intrinsics.checkNotNullParameter(database, "$this$use");
        SelectQueryBuilder query = DatabaseKt.select(database, "TimezoneTable");
        // The zone name is bound as an argument rather than spliced into the clause text.
        query.whereSimple("(zone_name=?)", new String[]{zoneName});
        TimezoneRowReader rowReader = new TimezoneRowReader(timezoneHolder);
        query.exec(rowReader);
        return Unit.INSTANCE;
    }
}
