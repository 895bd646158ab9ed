/*
 * Reads every row of an event cursor into an EventBean and appends it to the list shared with
 * EventPageQuery. Plain columns go straight to the constructor. The rule column is decoded from
 * JSON with Gson and the did column is applied afterwards through setters.
 */
package app.data.store;

import com.google.gson.reflect.TypeToken;
import com.lorrotor.homgar.bean.Rule;

import android.database.Cursor;

import com.lorrotor.homgar.bean.EventBean;
import com.google.gson.Gson;

import java.util.ArrayList;

import app.ui.adapter.ViewUtilsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class EventRowReader extends Lambda implements Function1 {
    public final ArrayList<EventBean> $resultList;

    public EventRowReader(ArrayList<EventBean> arrayList) {
        super(1);
        this.$resultList = arrayList;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        invoke((Cursor) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Cursor cursor) {
        Intrinsics.checkNotNullParameter(cursor, "$this$exec");
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow makes a missing column fail with IllegalArgumentException
            // rather than return an invalid index.
            EventBean eventBean = new EventBean(
                    cursor.getString(cursor.getColumnIndexOrThrow("eid")),
                    cursor.getString(cursor.getColumnIndexOrThrow("mid")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("address")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("port")),
                    cursor.getString(cursor.getColumnIndexOrThrow("time")),
                    cursor.getString(cursor.getColumnIndexOrThrow("timezone")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("code")),
                    cursor.getString(cursor.getColumnIndexOrThrow("device_name")),
                    new ArrayList<>(),
                    cursor.getString(cursor.getColumnIndexOrThrow("param"))
            );

            // Rules are stored as a JSON array; an empty or null result becomes an empty list
            String ruleJson = ViewUtilsKt.getStringColumn(cursor, "rule", "ruleJson");
            // When the rule text is empty, setRule is skipped and the bean keeps the list passed
            // to its constructor. A Gson parse error is not caught here and leaves this method.
            if (ruleJson.length() > 0) {
                ArrayList rules = (ArrayList) new Gson().fromJson(ruleJson,
                        new TypeToken<ArrayList<Rule>>() { }.getType());
                // Gson returns null for the JSON text "null", so both "null" and "[]" end up as a
                // fresh empty list.
                if (rules == null || rules.isEmpty()) {
                    eventBean.setRule(new ArrayList<>());
                } else {
                    eventBean.setRule(rules);
                }
            }
            // getString returns null for a NULL did, and that null is replaced with an empty
            // string before the setter.
            String string2 = cursor.getString(cursor.getColumnIndexOrThrow("did"));
            if (string2 == null) {
                string2 = "";
            }
            eventBean.setDID(string2);
            this.$resultList.add(eventBean);
        }
    }
}
