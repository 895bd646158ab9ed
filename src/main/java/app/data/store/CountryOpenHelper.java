/*
 * Opens the country database at schema version 6 and migrates older copies in place. onCreate does
 * nothing; onUpgrade runs a chain of steps, one per version from 2 to 6, each rebuilding
 * CountryTable or TimezoneTable through a temporary table and then filling new per-language name
 * columns from country JSON assets matched on iso_code. Checked exceptions from the asset reads
 * leave onUpgrade through sneakyThrow unchanged. CountryDbManager builds instances while holding
 * the shared companion object as a lock.
 */
package app.data.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.text.Logger;
import app.ui.adapter.UtilityHelper;

import com.lorrotor.homgar.bean.Country;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper;

public final class CountryOpenHelper extends ManagedSQLiteOpenHelper {
    /**
     * CountryDbManager synchronizes on this single instance while constructing a helper; the
     * Companion type has no members of its own.
     */
    public static final Companion companion = new Companion();
    /**
     * Used only to open the language JSON assets during onUpgrade; CountryDbManager passes the
     * application context here.
     */
    public final Context context;

    /**
     * Creates nothing: CountryDbManager builds this helper only after Country.db has been copied
     * from the assets, and onUpgrade expects CountryTable and TimezoneTable to be present already
     * in that file.
     */
    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase db) {
    }


    /**
     * Steps are chained, not exclusive: each block tests the running oldVersion and increments it,
     * so later blocks see the bumped value. Example: stored version 3 skips the first two blocks,
     * runs the version 4 step (oldVersion becomes 4), then the version 5 step (becomes 5), then
     * the version 6 step. newVersion is never read. SQLiteOpenHelper runs onUpgrade inside a
     * transaction, so an exception from any step rolls back every step and the stored version
     * stays unchanged.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Intrinsics.checkNotNullParameter(db, "db");
            boolean upgradeTo2 = oldVersion == 1;
            if (upgradeTo2) {
                Logger.logError("CountryOpenHelper", "updateCountryTableTo2");
                // Rebuild pattern shared by every step: rename the old table, create the new shape
                // under the original name, copy the rows with '' for the added columns, then drop
                // the renamed table. The copy names each old column, so a column missing from the
                // old table makes the insert fail.
                db.execSQL("ALTER TABLE CountryTable RENAME TO CountryTable_temp");
                // iso_code is the PRIMARY KEY, so duplicate iso_code values in the old table make
                // the following insert fail and roll the whole upgrade back.
                db.execSQL("CREATE TABLE IF NOT EXISTS CountryTable (\n                iso_code TEXT PRIMARY KEY,\n                domain_abbreviation TEXT,\n                code TEXT,\n                pinyin TEXT,\n                area_name_en TEXT,\n                area_name_cn TEXT,\n                area_name_de TEXT\n                );");
                // area_name_de starts as '' for every row; rows that get no entry from
                // country_de.json keep that empty value.
                db.execSQL("insert into CountryTable(iso_code,domain_abbreviation,code,pinyin,area_name_en,area_name_cn,area_name_de)select iso_code,domain_abbreviation,code,pinyin,area_name_en,area_name_cn,'' from CountryTable_temp");
                db.execSQL("DROP TABLE CountryTable_temp");
                // The asset is read with readLine, which drops line terminators, and the lines are
                // accumulated through UtilityHelper.concat2 into one string for Gson.
                String json = "";
                // No charset is given, so the platform default is used; on Android that default is
                // UTF-8.
                InputStreamReader deJsonReader = new InputStreamReader(context.getAssets().open("country_de.json"));
                BufferedReader deBufferReader = new BufferedReader(deJsonReader);
                while (true) {
                    String tmp = deBufferReader.readLine();
                    if (tmp == null) {
                        break;
                    }
                    json = UtilityHelper.concat2(json, tmp);
                }
                // The anonymous TypeToken subclass keeps the ArrayList<Country> element type at
                // runtime; only getIsoCode and getAreaName of each entry are used.
                ArrayList<Country> deList = (ArrayList<Country>) new Gson().fromJson(json, new TypeToken<ArrayList<Country>>() { }.getType());
                for (Country deCountry : deList) {
                    ContentValues values = new ContentValues();
                    values.put("area_name_de", deCountry.getAreaName());
                    // update only changes existing rows: an iso_code with no row matches nothing
                    // and no row is inserted, and if the JSON repeats an iso_code the later
                    // entry's name is the one left.
                    db.update("CountryTable", values, "(iso_code=?)", new String[]{deCountry.getIsoCode()});
                }
                deJsonReader.close();
                deBufferReader.close();
                // Advances the local version so the version 3 step below runs in this same call.
                oldVersion++;
            }


            boolean upgradeTo3 = oldVersion == 2;
            if (upgradeTo3) {
                Logger.logError("CountryOpenHelper", "updateTimezoneTableTo3");
                // The new TimezoneTable keeps only zone_name and country_code; any other column of
                // the old table is lost when TimezoneTable_temp is dropped. zone_name becomes the
                // PRIMARY KEY, so duplicate zone names in the old table make the copy fail.
                db.execSQL("ALTER TABLE TimezoneTable RENAME TO TimezoneTable_temp");
                db.execSQL("CREATE TABLE IF NOT EXISTS TimezoneTable (\n                zone_name TEXT PRIMARY KEY,\n                country_code TEXT\n                );");
                db.execSQL("insert into TimezoneTable(zone_name,country_code)select zone_name,country_code from TimezoneTable_temp");
                db.execSQL("DROP TABLE TimezoneTable_temp");
                oldVersion++;
            }

            boolean upgradeTo4 = oldVersion == 3;
            if (upgradeTo4) {
                Logger.logError("CountryOpenHelper", "updateCountryTableTo4");
                db.execSQL("ALTER TABLE CountryTable RENAME TO CountryTable_temp");
                // Adds three columns at once; area_name_de values filled by the previous step are
                // carried over, while fr, it and es start as ''.
                db.execSQL("CREATE TABLE IF NOT EXISTS CountryTable (\n                iso_code TEXT PRIMARY KEY,\n                domain_abbreviation TEXT,\n                code TEXT,\n                pinyin TEXT,\n                area_name_en TEXT,\n                area_name_cn TEXT,\n                area_name_de TEXT,\n                area_name_fr TEXT,\n                area_name_it TEXT,\n                area_name_es TEXT\n                );");
                db.execSQL("insert into CountryTable(iso_code,domain_abbreviation,code,pinyin,area_name_en,area_name_cn,area_name_de,area_name_fr,area_name_it,area_name_es)select iso_code,domain_abbreviation,code,pinyin,area_name_en,area_name_cn,area_name_de, '', '', '' from CountryTable_temp");
                db.execSQL("DROP TABLE CountryTable_temp");
                String json3 = "";
                // French, Italian and Spanish are loaded one after another with the same read,
                // parse and update sequence as the German step, each writing only its own column.
                InputStreamReader frJsonReader =  new InputStreamReader(context.getAssets().open("country_fr.json"));
                BufferedReader frBufferReader = new BufferedReader(frJsonReader);
                while (true) {
                    String tmp = frBufferReader.readLine();
                    if (tmp == null) {
                        break;
                    }
                    json3 = UtilityHelper.concat2(json3, tmp);
                }
                ArrayList<Country> frList = (ArrayList<Country>) new Gson().fromJson(json3, new TypeToken<ArrayList<Country>>() { }.getType());
                for (Country frCountry : frList) {
                    ContentValues values3 = new ContentValues();
                    values3.put("area_name_fr", frCountry.getAreaName());
                    db.update("CountryTable", values3, "(iso_code=?)", new String[]{frCountry.getIsoCode()});
                }
                frJsonReader.close();
                frBufferReader.close();
                String json4 = "";
                InputStreamReader itJsonReader =  new InputStreamReader(context.getAssets().open("country_it.json"));
                BufferedReader itBufferReader = new BufferedReader(itJsonReader);
                while (true) {
                    String tmp = itBufferReader.readLine();
                    if (tmp == null) {
                        break;
                    }
                    json4 = UtilityHelper.concat2(json4, tmp);
                }
                ArrayList<Country> itList = (ArrayList<Country>) new Gson().fromJson(json4, new TypeToken<ArrayList<Country>>() { }.getType());
                for (Country itCountry : itList) {
                    ContentValues values4 = new ContentValues();
                    values4.put("area_name_it", itCountry.getAreaName());
                    db.update("CountryTable", values4, "(iso_code=?)", new String[]{itCountry.getIsoCode()});
                }
                itJsonReader.close();
                itBufferReader.close();
                String json5 = "";
                InputStreamReader esJsonReader =  new InputStreamReader(context.getAssets().open("country_es.json"));
                BufferedReader esBufferReader = new BufferedReader(esJsonReader);
                while (true) {
                    String tmp = esBufferReader.readLine();
                    if (tmp == null) {
                        break;
                    }
                    json5 = UtilityHelper.concat2(json5, tmp);
                }
                ArrayList<Country> esList = (ArrayList<Country>) new Gson().fromJson(json5, new TypeToken<ArrayList<Country>>() { }.getType());
                for (Country esCountry : esList) {
                    ContentValues values5 = new ContentValues();
                    values5.put("area_name_es", esCountry.getAreaName());
                    db.update("CountryTable", values5, "(iso_code=?)", new String[]{esCountry.getIsoCode()});
                }
                esJsonReader.close();
                esBufferReader.close();
                // The version advances only after all three files have been applied, so the
                // version 5 step sees 4.
                oldVersion++;
            }

            boolean upgradeTo5 = oldVersion == 4;
            if (upgradeTo5) {
                Logger.logError("CountryOpenHelper", "updateCountryTableTo5");
                db.execSQL("ALTER TABLE CountryTable RENAME TO CountryTable_temp");
                // Adds hu, nl, pl, cs and sk; every earlier column, including the three filled by
                // the previous step, is copied unchanged.
                db.execSQL("CREATE TABLE IF NOT EXISTS CountryTable (\n                iso_code TEXT PRIMARY KEY,\n                domain_abbreviation TEXT,\n                code TEXT,\n                pinyin TEXT,\n                area_name_en TEXT,\n                area_name_cn TEXT,\n                area_name_de TEXT,\n                area_name_fr TEXT,\n                area_name_it TEXT,\n                area_name_es TEXT,\n                area_name_hu TEXT,\n                area_name_nl TEXT,\n                area_name_pl TEXT,\n                area_name_cs TEXT,\n                area_name_sk TEXT\n                );");
                db.execSQL("insert into CountryTable(iso_code,domain_abbreviation,code,pinyin,area_name_en,area_name_cn,area_name_de,area_name_fr,area_name_it,area_name_es,area_name_hu,area_name_nl,area_name_pl,area_name_cs,area_name_sk)select iso_code,domain_abbreviation,code,pinyin,area_name_en,area_name_cn,area_name_de,area_name_fr,area_name_it,area_name_es, '', '', '', '', '' from CountryTable_temp");
                db.execSQL("DROP TABLE CountryTable_temp");
                String json6 = "";
                InputStreamReader huJsonReader =  new InputStreamReader(context.getAssets().open("country_hu.json"));
                BufferedReader huBufferReader = new BufferedReader(huJsonReader);
                while (true) {
                    String tmp = huBufferReader.readLine();
                    if (tmp == null) {
                        break;
                    }
                    json6 = UtilityHelper.concat2(json6, tmp);
                }
                ArrayList<Country> huList = (ArrayList<Country>) new Gson().fromJson(json6, new TypeToken<ArrayList<Country>>() { }.getType());
                for (Country huCountry : huList) {
                    ContentValues values6 = new ContentValues();
                    values6.put("area_name_hu", huCountry.getAreaName());
                    db.update("CountryTable", values6, "(iso_code=?)", new String[]{huCountry.getIsoCode()});
                }
                huJsonReader.close();
                huBufferReader.close();
                String jsonX = "";
                // Same sequence for nl, then pl, cs and sk; each asset name must pair with its
                // column, as country_cs.json fills area_name_cs.
                InputStreamReader nJsonReader =  new InputStreamReader(context.getAssets().open("country_nl.json"));
                BufferedReader nlBufferReader = new BufferedReader(nJsonReader);
                while (true) {
                    String tmp = nlBufferReader.readLine();
                    if (tmp == null) {
                        break;
                    }
                    jsonX = UtilityHelper.concat2(jsonX, tmp);
                }
                ArrayList<Country> nlList = (ArrayList<Country>) new Gson().fromJson(jsonX, new TypeToken<ArrayList<Country>>() { }.getType());
                for (Country nlCountry : nlList) {
                    ContentValues values7 = new ContentValues();
                    values7.put("area_name_nl", nlCountry.getAreaName());
                    db.update("CountryTable", values7, "(iso_code=?)", new String[]{nlCountry.getIsoCode()});
                }
                nJsonReader.close();
                nlBufferReader.close();
                String json8 = "";
                InputStreamReader plJsonReader =  new InputStreamReader(context.getAssets().open("country_pl.json"));
                BufferedReader plBufferReader = new BufferedReader(plJsonReader);
                while (true) {
                    String tmp = plBufferReader.readLine();
                    if (tmp == null) {
                        break;
                    }
                    json8 = UtilityHelper.concat2(json8, tmp);
                }
                ArrayList<Country> plList = (ArrayList<Country>) new Gson().fromJson(json8, new TypeToken<ArrayList<Country>>() { }.getType());
                for (Country plCountry : plList) {
                    ContentValues values8 = new ContentValues();
                    values8.put("area_name_pl", plCountry.getAreaName());
                    db.update("CountryTable", values8, "(iso_code=?)", new String[]{plCountry.getIsoCode()});
                }
                plJsonReader.close();
                plBufferReader.close();
                String json9 = "";
                InputStreamReader csJsonReader =  new InputStreamReader(context.getAssets().open("country_cs.json"));
                BufferedReader czBufferReader = new BufferedReader(csJsonReader);
                while (true) {
                    String tmp = czBufferReader.readLine();
                    if (tmp == null) {
                        break;
                    }
                    json9 = UtilityHelper.concat2(json9, tmp);
                }
                ArrayList<Country> czList = (ArrayList<Country>) new Gson().fromJson(json9, new TypeToken<ArrayList<Country>>() { }.getType());
                for (Country czCountry : czList) {
                    ContentValues values9 = new ContentValues();
                    values9.put("area_name_cs", czCountry.getAreaName());
                    db.update("CountryTable", values9, "(iso_code=?)", new String[]{czCountry.getIsoCode()});
                }
                csJsonReader.close();
                czBufferReader.close();
                String json10 = "";
                InputStreamReader skJsonReader =  new InputStreamReader(context.getAssets().open("country_sk.json"));
                BufferedReader skBufferReader = new BufferedReader(skJsonReader);
                while (true) {
                    String tmp = skBufferReader.readLine();
                    if (tmp == null) {
                        break;
                    }
                    json10 = UtilityHelper.concat2(json10, tmp);
                }
                ArrayList<Country> skList = (ArrayList<Country>) new Gson().fromJson(json10, new TypeToken<ArrayList<Country>>() { }.getType());
                for (Country skCountry : skList) {
                    ContentValues values10 = new ContentValues();
                    values10.put("area_name_sk", skCountry.getAreaName());
                    db.update("CountryTable", values10, "(iso_code=?)", new String[]{skCountry.getIsoCode()});
                }
                skJsonReader.close();
                skBufferReader.close();
                oldVersion++;
            }


            boolean upgradeTo6 = oldVersion == 5;
            if (upgradeTo6) {
                Logger.logError("CountryOpenHelper", "updateCountryTableTo6");
                db.execSQL("ALTER TABLE CountryTable RENAME TO CountryTable_temp");
                // Adds area_name_ru. This last step does not increment oldVersion, so a step
                // appended after it would also need that increment added here to run in the same
                // call.
                db.execSQL("CREATE TABLE IF NOT EXISTS CountryTable (\n                iso_code TEXT PRIMARY KEY,\n                domain_abbreviation TEXT,\n                code TEXT,\n                pinyin TEXT,\n                area_name_en TEXT,\n                area_name_cn TEXT,\n                area_name_de TEXT,\n                area_name_fr TEXT,\n                area_name_it TEXT,\n                area_name_es TEXT,\n                area_name_hu TEXT,\n                area_name_nl TEXT,\n                area_name_pl TEXT,\n                area_name_cs TEXT,\n                area_name_sk TEXT,\n                area_name_ru TEXT\n                );");
                db.execSQL("insert into CountryTable(iso_code,domain_abbreviation,code,pinyin,area_name_en,area_name_cn,area_name_de,area_name_fr,area_name_it,area_name_es,area_name_hu,area_name_nl,area_name_pl,area_name_cs,area_name_sk,area_name_ru)select iso_code,domain_abbreviation,code,pinyin,area_name_en,area_name_cn,area_name_de,area_name_fr,area_name_it,area_name_es,area_name_hu,area_name_nl,area_name_pl,area_name_cs,area_name_sk,'' from CountryTable_temp");
                db.execSQL("DROP TABLE CountryTable_temp");
                String json11 = "";
                InputStreamReader ruJsonReader =  new InputStreamReader(context.getAssets().open("country_ru.json"));
                BufferedReader ruBufferReader = new BufferedReader(ruJsonReader);
                while (true) {
                    String tmp = ruBufferReader.readLine();
                    if (tmp == null) {
                        break;
                    }
                    json11 = UtilityHelper.concat2(json11, tmp);
                }
                // As in every step, a Country whose iso_code has no row changes nothing, and rows
                // missing from country_ru.json keep ''.
                ArrayList<Country> ruList = (ArrayList<Country>) new Gson().fromJson(json11, new TypeToken<ArrayList<Country>>() { }.getType());
                for (Country ruCountry : ruList) {
                    ContentValues values11 = new ContentValues();
                    values11.put("area_name_ru", ruCountry.getAreaName());
                    db.update("CountryTable", values11, "(iso_code=?)", new String[]{ruCountry.getIsoCode()});
                }
                ruJsonReader.close();
                ruBufferReader.close();
            }

        } catch (Throwable thrown) {
            // Asset reading throws checked exceptions that onUpgrade cannot declare
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows thrown as the same object, without wrapping: the cast to T is unchecked and erased,
     * and at the call site T is inferred as RuntimeException, so onUpgrade needs no throws clause.
     * It never returns; the RuntimeException return type only lets the caller write throw in front
     * of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
    }

    /**
     * SQLiteOpenHelper calls onUpgrade with the file's stored version as oldVersion when it is
     * between 1 and 5; a new step also needs the version passed below raised.
     */
    public CountryOpenHelper(Context context) {
        super(context, "Country.db", 6);
        this.context = context;
    }
}
