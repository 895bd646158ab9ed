/*
 * Turns each row of a home-info cursor into a Home and appends it to the list in the shared
 * ObjectRef, which HomeQuery passes in and queryHomes returns. Nullable columns become null
 * fields, unit falls back to a default, and the rooms column is parsed from JSON.
 */
package com.lorrotor.homgar.db;

import com.google.gson.reflect.TypeToken;
import com.lorrotor.homgar.bean.Room;

import android.database.Cursor;

import app.ui.adapter.ViewUtilsKt;

import com.lorrotor.homgar.bean.Home;
import com.google.gson.Gson;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;

final class HomeListReader extends Lambda implements Function1 {
        /**
         * Holder whose element must already be a list, because the reader only appends to it.
         */
        final Ref.ObjectRef<ArrayList<Home>> homes;

        HomeListReader(final Ref.ObjectRef<ArrayList<Home>> homes) {
            super(1);
            this.homes = homes;
        }

        /**
         * Called with the cursor from the table query in HomeQuery; it walks every remaining row
         * and returns Unit.
         */
        public final Object invoke(Object obj) {
            Long lValueOf;
            Integer numValueOf;
            Integer numValueOf2;
            Integer numValueOf3;
            String string2;
            Cursor cursor = (Cursor) obj;
            Intrinsics.checkNotNullParameter(cursor, "$this$exec");
            while (cursor.moveToNext()) {
                // Column indexes are looked up by name on every row. getColumnIndexOrThrow throws
                // IllegalArgumentException when a column is missing, which stops the whole read.
                int columnIndexOrThrow = cursor.getColumnIndexOrThrow("rooms");
                // Null or empty rooms text gives an empty room list. Otherwise Gson parses it as a
                // JSON array of Room, so "[]" gives an empty list, and malformed JSON makes Gson
                // throw JsonSyntaxException.
                String string3 = cursor.isNull(columnIndexOrThrow) ? null : cursor.getString(columnIndexOrThrow);
                // hid and home_name go through ViewUtilsKt.getStringColumn instead of the null
                // checks used for the other text columns.
                String columnString = ViewUtilsKt.getStringColumn(cursor, "hid", "getString(getColumnIndex\u2026Throw(HomeInfoTable.HID))");
                int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("param_ver");
                if (cursor.isNull(columnIndexOrThrow2)) {
                    lValueOf = null;
                } else {
                    lValueOf = Long.valueOf(cursor.getLong(columnIndexOrThrow2));
                }
                String columnString2 = ViewUtilsKt.getStringColumn(cursor, "home_name", "getString(getColumnIndex\u2026HomeInfoTable.HOME_NAME))");
                int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("owner");
                if (!cursor.isNull(columnIndexOrThrow3)) {
                    numValueOf = Integer.valueOf(cursor.getInt(columnIndexOrThrow3));
                } else {
                    numValueOf = null;
                }
                int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("right_code");
                if (!cursor.isNull(columnIndexOrThrow4)) {
                    numValueOf2 = Integer.valueOf(cursor.getInt(columnIndexOrThrow4));
                } else {
                    numValueOf2 = null;
                }
                int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("timezone");
                String string4 = cursor.isNull(columnIndexOrThrow5) ? null : cursor.getString(columnIndexOrThrow5);
                // tz_min is read with a plain getInt and no null check, unlike the neighbouring
                // integer columns.
                int i2 = cursor.getInt(cursor.getColumnIndexOrThrow("tz_min"));
                int columnIndexOrThrow6 = cursor.getColumnIndexOrThrow("dst_time");
                String string5 = cursor.isNull(columnIndexOrThrow6) ? null : cursor.getString(columnIndexOrThrow6);
                int columnIndexOrThrow7 = cursor.getColumnIndexOrThrow("latitude");
                Integer num = cursor.isNull(columnIndexOrThrow7) ? null : Integer.valueOf(cursor.getInt(columnIndexOrThrow7));
                int columnIndexOrThrow8 = cursor.getColumnIndexOrThrow("longitude");
                if (!cursor.isNull(columnIndexOrThrow8)) {
                    numValueOf3 = Integer.valueOf(cursor.getInt(columnIndexOrThrow8));
                } else {
                    numValueOf3 = null;
                }
                int columnIndexOrThrow9 = cursor.getColumnIndexOrThrow("address");
                String string6 = cursor.isNull(columnIndexOrThrow9) ? null : cursor.getString(columnIndexOrThrow9);
                int columnIndexOrThrow10 = cursor.getColumnIndexOrThrow("unit");
                if (cursor.isNull(columnIndexOrThrow10)) {
                    string2 = null;
                } else {
                    string2 = cursor.getString(columnIndexOrThrow10);
                }
                // A null unit becomes "00", so Home never receives a null unit from this reader.
                if (string2 == null) {
                    string2 = "00";
                }
                int columnIndexOrThrow11 = cursor.getColumnIndexOrThrow("info_param");
                String string7 = cursor.isNull(columnIndexOrThrow11) ? null : cursor.getString(columnIndexOrThrow11);
                // Arguments are positional and must match the order of the Home constructor;
                // currency, like tz_min, is read without a null check.
                Home home = new Home(
                        columnString,
                        lValueOf,
                        columnString2,
                        numValueOf,
                        numValueOf2,
                        string4,
                        i2,
                        string5,
                        num,
                        numValueOf3,
                        string6,
                        string2,
                        cursor.getInt(cursor.getColumnIndexOrThrow("currency")),
                        (string3 == null || string3.length() == 0) ? new ArrayList() : (ArrayList) new Gson().fromJson(string3, new TypeToken<ArrayList<Room>>() { }.getType()),
                        string7);
                // Rows are appended in cursor order, after any entries the list already held.
                homes.element.add(home);
            }
            return Unit.INSTANCE;
        }
    }
