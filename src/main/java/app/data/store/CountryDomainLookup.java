/*
 * Looks up one country row by its domain abbreviation and leaves the result in a holder shared
 * with the caller. The query runs against CountryTable, and its cursor goes to CountryIsoReader,
 * which fills the holder; the caller reads holder.element after this function returns.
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

public final class CountryDomainLookup extends Lambda implements Function1 {
    public final String domainAbbr;
    /**
     * Left unchanged when no row matches, so the caller sees whatever value it put there before
     * the call.
     */
    public final Ref.ObjectRef<Country> holder;
    public final int type;

    @Override
    public final Object invoke(Object o) {
        SQLiteDatabase database = (SQLiteDatabase) o;
        Intrinsics.checkNotNullParameter(database, "$this$use");
        SelectQueryBuilder table = DatabaseKt.select(database, "CountryTable");
        table.whereSimple("(domain_abbreviation=?)", this.domainAbbr);
        // The reader gets the same language type and lookup key that this query used.
        table.exec(new CountryIsoReader(this.type, this.domainAbbr, this.holder));
        return Unit.INSTANCE;
    }

    public CountryDomainLookup(int type, String domainAbbr, Ref.ObjectRef holder) {
        super(1);
        this.domainAbbr = domainAbbr;
        this.holder = holder;
        this.type = type;
    }
}
