/*
 * Reads event rows from a cursor into EventBean objects and appends them to a caller-supplied list
 * in cursor order. The scalar columns of each row go into the constructor, then the optional rule
 * JSON is parsed with Gson into a list of Rule, and finally the did column is attached. EventQuery
 * builds the filtered, sorted cursor and passes it here.
 */
package app.data.store;

import com.google.gson.reflect.TypeToken;
import com.lorrotor.homgar.bean.Rule;

import android.database.Cursor;

import app.ui.adapter.ViewUtilsKt;

import com.lorrotor.homgar.bean.EventBean;
import com.google.gson.Gson;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class EventListReader extends Lambda implements Function1 {
    public final ArrayList<EventBean> events;

    public EventListReader(ArrayList<EventBean> events) {
        super(1);
        this.events = events;
    }

    @Override
    public final Object invoke(Object cursor) {
        Cursor query = (Cursor) cursor;
        Intrinsics.checkNotNullParameter(query, "$this$exec");

        for (; query.moveToNext(); ) {
            String eid = query.getString(query.getColumnIndexOrThrow("eid"));
            String mid = query.getString(query.getColumnIndexOrThrow("mid"));
            int address = query.getInt(query.getColumnIndexOrThrow("address"));
            int port = query.getInt(query.getColumnIndexOrThrow("port"));
            int code = query.getInt(query.getColumnIndexOrThrow("code"));
            String time = query.getString(query.getColumnIndexOrThrow("time"));
            String timezone = query.getString(query.getColumnIndexOrThrow("timezone"));
            long timestamp = query.getLong(query.getColumnIndexOrThrow("timestamp"));
            String deviceName = query.getString(query.getColumnIndexOrThrow("device_name"));
            String param = query.getString(query.getColumnIndexOrThrow("param"));
            // Only these five strings must be non-null, and a null in any of them throws before
            // the bean is built. deviceName may stay null.
            Intrinsics.checkNotNullExpressionValue(eid, "getString(getColumnIndexOrThrow(EventTable.EID))");
            Intrinsics.checkNotNullExpressionValue(mid, "getString(getColumnIndexOrThrow(EventTable.MID))");
            Intrinsics.checkNotNullExpressionValue(time, "getString(getColumnIndexOrThrow(EventTable.TIME))");
            Intrinsics.checkNotNullExpressionValue(timezone, "getString(getColumnIndex…row(EventTable.TIMEZONE))");
            Intrinsics.checkNotNullExpressionValue(param, "getString(getColumnIndexOrThrow(EventTable.PARAM))");
            // The rule list starts as a fresh empty list, so a bean whose rule text is empty keeps
            // an empty, non-null list.
            EventBean bean = new EventBean(eid, mid, address, port, time, timezone, timestamp, code, deviceName, new ArrayList<>(), param);
            String ruleJson = ViewUtilsKt.getStringColumn(query, "rule", "ruleJson");

            boolean hasRuleJson = ruleJson.length() > 0;

            if (hasRuleJson) {

                Gson gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<ArrayList<Rule>>() { }.getType();
                // Gson returns null for text such as a literal null. Both that case and an empty
                // array reset the rule to a new empty list.
                ArrayList rules = (ArrayList) gson.fromJson(ruleJson, type);
                if (rules != null && !rules.isEmpty()) {
                    bean.setRule(rules);
                } else {
                    bean.setRule(new ArrayList());
                }
            }
            String did = query.getString(query.getColumnIndexOrThrow("did"));
            // A null did is stored as an empty string, so the bean gets a string rather than null.
            String newDid = did != null ? did : "";
            bean.setDID(newDid);
            events.add(bean);
        }
        return Unit.INSTANCE;
    }
}
