/*
 * Looks up every stored time zone for one country code. invoke(SQLiteDatabase) filters
 * TimezoneTable on country_code and gives the cursor to a CountryTimezoneReader built from the
 * same code and list. Matches are therefore appended to the caller's list, not returned.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.Timezone;

import java.util.ArrayList;

import app.database.query.DbTableHelper;
import app.database.query.TableQuery;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class CountryTimezoneQuery extends Lambda implements Function1 {
    public final String $countryCode;
    public final ArrayList<Timezone> $timezones;

    public CountryTimezoneQuery(String str, ArrayList<Timezone> arrayList) {
        super(1);
        this.$countryCode = str;
        this.$timezones = arrayList;
    }

    /**
     * This generic entry point casts its argument to SQLiteDatabase, runs the typed overload and
     * returns Unit, which is what Function1 requires.
     */
    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        invoke((SQLiteDatabase) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(SQLiteDatabase sQLiteDatabase) {
        Intrinsics.checkNotNullParameter(sQLiteDatabase, "$this$use");
        // No ordering is set, so zones arrive in whatever order the query yields them.
        TableQuery query = DbTableHelper.tableQuery(sQLiteDatabase, "TimezoneTable");
        // $countryCode is bound as the argument of the placeholder and is not pasted into the
        // selection text.
        query.where("(country_code=?)", this.$countryCode);
        query.queryCursor(new CountryTimezoneReader(this.$countryCode, this.$timezones));
    }
}
