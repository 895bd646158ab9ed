/*
 * Loads every row of CountryTable into the caller's list. It is invoked with an open
 * SQLiteDatabase, runs a select with no filter and hands the cursor to CountryRowReader, which
 * appends one Country per row using the language type stored here.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.Country;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.DatabaseKt;

public final class CountryListLoader extends Lambda implements Function1 {

    public final int type;
    public final ArrayList<Country> countries;

    public CountryListLoader(int type, ArrayList<Country> countries) {
        super(1);
        this.type = type;
        this.countries = countries;
    }

    @Override
    public final Object invoke(Object db) {
        SQLiteDatabase database = (SQLiteDatabase) db;
        Intrinsics.checkNotNullParameter(database, "$this$use");
        CountryRowReader rowReader = new CountryRowReader(type, countries);
        // Without a where clause all rows are read; results arrive only through the shared list,
        // and the Unit return carries nothing.
        DatabaseKt.select(database, "CountryTable").exec(rowReader);
        return Unit.INSTANCE;
    }
}
