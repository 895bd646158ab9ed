/*
 * Turns the first row of a CountryTable cursor into a Country and stores it in the shared holder.
 * CountryDomainLookup runs it after querying on domain_abbreviation, so its key is the domain
 * abbreviation, and the row supplies the name, code, iso code and pinyin.
 */
package app.data.store;

import android.database.Cursor;

import com.lorrotor.homgar.bean.Country;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class CountryIsoReader extends Lambda implements Function1 {
    /**
     * The domain abbreviation from the query, placed in the Country's third position unchanged.
     */
    public final String key;
    public final Ref.ObjectRef<Country> holder;
    /**
     * The language type that selects which area name column is read; it uses the same numbering as
     * CountryDomainReader.
     */
    public final int type;

    @Override
    public final Object invoke(Object o) {
        Cursor cursor = (Cursor) o;
        Intrinsics.checkNotNullParameter(cursor, "$this$exec");
        // Only the first row counts, and with no rows the holder keeps what it had. For example,
        // type 5 reads area_name_es, while type 0 fails every test and falls through to
        // area_name_en. A missing column makes getColumnIndexOrThrow throw.
        if (cursor.moveToNext()) {
            // the area name column is chosen by the language type, English by default
            holder.element = new Country(this.type == 1 ? cursor.getString(cursor.getColumnIndexOrThrow("area_name_cn")) : this.type == 2 ? cursor.getString(cursor.getColumnIndexOrThrow("area_name_de")) : this.type == 3 ? cursor.getString(cursor.getColumnIndexOrThrow("area_name_fr")) : this.type == 4 ? cursor.getString(cursor.getColumnIndexOrThrow("area_name_it")) : this.type == 5 ? cursor.getString(cursor.getColumnIndexOrThrow("area_name_es")) : this.type == 6 ? cursor.getString(cursor.getColumnIndexOrThrow("area_name_hu")) : this.type == 7 ? cursor.getString(cursor.getColumnIndexOrThrow("area_name_nl")) : this.type == 8 ? cursor.getString(cursor.getColumnIndexOrThrow("area_name_pl")) : this.type == 9 ? cursor.getString(cursor.getColumnIndexOrThrow("area_name_cs")) : this.type == 10 ? cursor.getString(cursor.getColumnIndexOrThrow("area_name_sk")) : this.type == 11 ? cursor.getString(cursor.getColumnIndexOrThrow("area_name_ru")) : cursor.getString(cursor.getColumnIndexOrThrow("area_name_en")), cursor.getString(cursor.getColumnIndexOrThrow("code")), this.key, cursor.getString(cursor.getColumnIndexOrThrow("iso_code")), cursor.getString(cursor.getColumnIndexOrThrow("pinyin")));
        }
        return Unit.INSTANCE;
    }

    public CountryIsoReader(int type, String key, Ref.ObjectRef holder) {
        super(1);
        this.holder = holder;
        this.type = type;
        this.key = key;
    }
}
