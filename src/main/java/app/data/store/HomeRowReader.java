/*
 * Converts the first row of a HomeInfoTable cursor into a Home and stores it in the ObjectRef
 * shared with HomeQuery. Each nullable column is checked with isNull before it is read, so SQL
 * NULL becomes a Java null. The rooms column is decoded from JSON with Gson before the Home is
 * built.
 */
package app.data.store;

import com.google.gson.reflect.TypeToken;
import com.lorrotor.homgar.bean.Room;

import android.database.Cursor;

import com.lorrotor.homgar.bean.Home;
import com.google.gson.Gson;

import java.util.ArrayList;

import app.ui.adapter.ViewUtilsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class HomeRowReader extends Lambda implements Function1 {
    public final ObjectRef $result;
    public final String $hid;

    public HomeRowReader(String str, ObjectRef objectRef) {
        super(1);
        this.$result = objectRef;
        this.$hid = str;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        invoke((Cursor) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Cursor cursor) {
        Intrinsics.checkNotNullParameter(cursor, "$this$exec");
        // Only the first row is used and any further rows are ignored. An empty cursor leaves
        // $result untouched.
        if (cursor.moveToNext()) {
            int columnIndexOrThrow = cursor.getColumnIndexOrThrow("rooms");
            // rooms is read here as raw text and decoded further down, after the other columns.
            String string = cursor.isNull(columnIndexOrThrow) ? null : cursor.getString(columnIndexOrThrow);
            Long paramVer = cursor.isNull(cursor.getColumnIndexOrThrow("param_ver")) ? null : Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("param_ver")));
            String homeName = ViewUtilsKt.getStringColumn(cursor, "home_name", "getString(getColumnIndex\u2026HomeInfoTable.HOME_NAME))");
            Integer owner = cursor.isNull(cursor.getColumnIndexOrThrow("owner")) ? null : Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("owner")));
            Integer rightCode = cursor.isNull(cursor.getColumnIndexOrThrow("right_code")) ? null : Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("right_code")));
            String timezone = cursor.isNull(cursor.getColumnIndexOrThrow("timezone")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("timezone"));
            // tz_min and currency are read as primitive ints with no isNull check, so they are
            // never null in the Home.
            int tzMin = cursor.getInt(cursor.getColumnIndexOrThrow("tz_min"));
            String dstTime = cursor.isNull(cursor.getColumnIndexOrThrow("dst_time")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("dst_time"));
            Integer latitude = cursor.isNull(cursor.getColumnIndexOrThrow("latitude")) ? null : Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("latitude")));
            Integer longitude = cursor.isNull(cursor.getColumnIndexOrThrow("longitude")) ? null : Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("longitude")));
            String address = cursor.isNull(cursor.getColumnIndexOrThrow("address")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("address"));
            // A missing unit falls back to "00"
            String unit = cursor.isNull(cursor.getColumnIndexOrThrow("unit")) ? "00" : cursor.getString(cursor.getColumnIndexOrThrow("unit"));
            int currency = cursor.getInt(cursor.getColumnIndexOrThrow("currency"));

            ArrayList rooms;
            // Both NULL and an empty string give an empty room list, so Gson is never called with
            // empty text.
            if (string == null || string.length() == 0) {
                rooms = new ArrayList<>();
            } else {
                Object fromJson = new Gson().fromJson(string, new TypeToken<ArrayList<Room>>() { }.getType());
                // If Gson yields null, for example for the text "null", this check throws
                // NullPointerException instead of storing a null list.
                Intrinsics.checkNotNullExpressionValue(fromJson, "{\n                      …                        }");
                rooms = (ArrayList) fromJson;
            }
            // The hid comes from the query parameter, not from a column. info_param is read inline
            // with the same NULL-to-null rule as the other columns.
            this.$result.element = new Home(this.$hid, paramVer, homeName,
                    owner, rightCode, timezone,
                    tzMin, dstTime, latitude,
                    longitude, address,
                    unit, currency, rooms,
                    cursor.isNull(cursor.getColumnIndexOrThrow("info_param")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("info_param"))
            );
        }
    }
}
