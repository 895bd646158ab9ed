/*
 * Looks up one country row by its iso code in CountryTable and hands the cursor to
 * CountryDomainReader, which fills the shared holder. Only Unit is returned, so the caller reads
 * holder.element afterwards, and a missing row leaves it untouched.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.Country;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import org.jetbrains.anko.db.DatabaseKt;
import org.jetbrains.anko.db.SelectQueryBuilder;

public final class CountryIsoLookup extends Lambda implements Function1 {
    public final Ref.ObjectRef<Country> holder;
    public final String isoCode;
    /**
     * Passed on to the reader, where it selects the language of the area name.
     */
    public final int type;

    @Override
    public final Object invoke(Object o) {
        SQLiteDatabase database = (SQLiteDatabase) o;
        Intrinsics.checkNotNullParameter(database, "$this$use");
        SelectQueryBuilder table = DatabaseKt.select(database, "CountryTable");
        table.whereSimple("(iso_code=?)", this.isoCode);
        table.exec(new CountryDomainReader(this.type, this.isoCode, this.holder));
        return Unit.INSTANCE;
    }

    public CountryIsoLookup(int type, String isoCode, Ref.ObjectRef holder) {
        super(1);
        this.isoCode = isoCode;
        this.holder = holder;
        this.type = type;
    }
}
