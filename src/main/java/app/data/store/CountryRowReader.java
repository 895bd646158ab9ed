/*
 * Turns each cursor row from CountryTable into a Country and appends it to the shared list,
 * picking the area name column by the numeric language type. Rows are read in cursor order with no
 * deduplication, so the list grows by one entry per row, and anything already in the list is kept.
 */
package app.data.store;

import android.database.Cursor;

import com.lorrotor.homgar.bean.Country;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class CountryRowReader extends Lambda implements Function1 {
    /**
     * Language selector: values 1 to 11 pick a localized name column, and any other value,
     * including 0 or a negative, falls back to area_name_en. For example, type 3 reads
     * area_name_fr, type 11 reads area_name_ru and type 12 reads area_name_en.
     */
    public final int type;
    public final ArrayList<Country> countries;

    public CountryRowReader(int type, ArrayList<Country> countries) {
        super(1);
        this.type = type;
        this.countries = countries;
    }

    @Override
    public final Object invoke(Object statement) {
        Cursor cursor = (Cursor) statement;
        Intrinsics.checkNotNullParameter(cursor, "$this$exec");
        // moveToNext returns false once it passes the last row, so an empty result leaves the list
        // unchanged.
        for (; cursor.moveToNext(); ) {

            String isoCode = cursor.getString(cursor.getColumnIndexOrThrow("iso_code"));
            String domainAbbreviation = cursor.getString(cursor.getColumnIndexOrThrow("domain_abbreviation"));
            String code = cursor.getString(cursor.getColumnIndexOrThrow("code"));
            String pinyin = cursor.getString(cursor.getColumnIndexOrThrow("pinyin"));
            // The area name column depends on the requested language type
            String name = type == 1 ? cursor.getString(cursor.getColumnIndexOrThrow("area_name_cn")) : type == 2 ?
                    cursor.getString(cursor.getColumnIndexOrThrow("area_name_de")) : type == 3 ?
                    cursor.getString(cursor.getColumnIndexOrThrow("area_name_fr")) : type == 4 ?
                    cursor.getString(cursor.getColumnIndexOrThrow("area_name_it")) : type == 5 ?
                    cursor.getString(cursor.getColumnIndexOrThrow("area_name_es")) : type == 6 ?
                    cursor.getString(cursor.getColumnIndexOrThrow("area_name_hu")) : type == 7 ?
                    cursor.getString(cursor.getColumnIndexOrThrow("area_name_nl")) : type == 8 ?
                    cursor.getString(cursor.getColumnIndexOrThrow("area_name_pl")) : type == 9 ?
                    cursor.getString(cursor.getColumnIndexOrThrow("area_name_cs")) : type == 10 ?
                    cursor.getString(cursor.getColumnIndexOrThrow("area_name_sk")) : type == 11 ?
                    cursor.getString(cursor.getColumnIndexOrThrow("area_name_ru")) : cursor.getString(cursor.getColumnIndexOrThrow("area_name_en"));

            // Throws if the chosen name column holds null. The other four strings are passed
            // through unchecked and may be null in the Country.
            Intrinsics.checkNotNullExpressionValue(name, "if (type == Constant.COU\u2026untryTable.AREA_NAME_EN))");
            Country country = (new Country(name, code, domainAbbreviation, isoCode, pinyin));
            countries.add(country);
        }
        return Unit.INSTANCE;
    }
}
