/*
 * Turns the first row of an EventTable query cursor into an EventBean and passes it, together with
 * the row's rule text, back through two shared ObjectRef holders, since invoke itself returns only
 * Unit. EventQueryAction creates it and hands it to its query's exec, so the results come from the
 * refs, not the return value.
 */
package app.data.store;

import com.google.gson.reflect.TypeToken;
import com.lorrotor.homgar.bean.Rule;

import android.database.Cursor;

import com.lorrotor.homgar.bean.EventBean;
import com.google.gson.Gson;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class EventCursorReader extends Lambda implements Function1 {
    public final ObjectRef<EventBean> eventRef;

    /**
     * Shared with EventQueryAction, whose query bound its value; here it is overwritten with the
     * row's stored rule column.
     */
    public final ObjectRef<String> ruleRef;

    public EventCursorReader(ObjectRef<EventBean> eventRef, ObjectRef<String> ruleRef) {
        super(1);
        this.eventRef = eventRef;
        this.ruleRef = ruleRef;
    }

    @Override
    public final Object invoke(Object $this$exec) {
        boolean notEmpty;

        Cursor cursor = (Cursor) $this$exec;
        Intrinsics.checkNotNullParameter(cursor, "$this$exec");
        // Only one row is read; on an empty cursor neither ref changes and nothing is thrown.
        if (cursor.moveToNext()) {
            ObjectRef<EventBean> objectRef = eventRef;
            String eid = cursor.getString(cursor.getColumnIndexOrThrow("eid"));
            String mid = cursor.getString(cursor.getColumnIndexOrThrow("mid"));
            int address = cursor.getInt(cursor.getColumnIndexOrThrow("address"));
            int port = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
            int code = cursor.getInt(cursor.getColumnIndexOrThrow("code"));
            String time = cursor.getString(cursor.getColumnIndexOrThrow("time"));
            String timezone = cursor.getString(cursor.getColumnIndexOrThrow("timezone"));
            long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
            String deviceName = cursor.getString(cursor.getColumnIndexOrThrow("device_name"));
            String param = cursor.getString(cursor.getColumnIndexOrThrow("param"));
            // These checks throw for a null eid, mid, time, timezone or param column; device_name
            // is passed through unchecked.
            Intrinsics.checkNotNullExpressionValue(eid, "getString(getColumnIndexOrThrow(EventTable.EID))");
            Intrinsics.checkNotNullExpressionValue(mid, "getString(getColumnIndexOrThrow(EventTable.MID))");
            Intrinsics.checkNotNullExpressionValue(time, "getString(getColumnIndexOrThrow(EventTable.TIME))");
            Intrinsics.checkNotNullExpressionValue(timezone, "getString(getColumnIndex…row(EventTable.TIMEZONE))");
            Intrinsics.checkNotNullExpressionValue(param, "getString(getColumnIndexOrThrow(EventTable.PARAM))");
            // Argument order differs from the read order: code comes after timestamp. Rules start
            // as an empty list and are replaced below only when the rule text parses to a
            // non-empty list.
            objectRef.element = new EventBean(eid, mid, address, port, time, timezone, timestamp, code, deviceName, new ArrayList<>(), param);
            ruleRef.element = cursor.getString(cursor.getColumnIndexOrThrow("rule"));
            String ruleJson = ruleRef.element;
            // A null rule column fails this check, while '' skips parsing and leaves the empty
            // rule list.
            Intrinsics.checkNotNullExpressionValue(ruleJson, "ruleJson");
            if (ruleJson.length() > 0) {
                notEmpty = true;
            } else {
                notEmpty = false;
            }
            if (notEmpty) {
                ArrayList rules = (ArrayList) new Gson().fromJson(ruleRef.element, new TypeToken<ArrayList<Rule>>() { }.getType());
                // Gson returns null for a JSON null literal and an empty list for [], and both
                // cases store a fresh empty list.
                if (rules == null || rules.isEmpty()) {
                    EventBean target = eventRef.element;
                    if (target != null) {
                        target.setRule(new ArrayList<>());
                    }

                } else {
                    EventBean target = eventRef.element;
                    if (target != null) {
                        Intrinsics.checkNotNullExpressionValue(rules, "rules");
                        target.setRule(rules);
                    }

                }
            }
            EventBean event = eventRef.element;
            Intrinsics.checkNotNull(event);

            EventBean eventBean = event;
            // A null did column is stored as '' rather than null.
            String did = cursor.getString(cursor.getColumnIndexOrThrow("did"));
            if (did == null) {
                did = "";
            }
            eventBean.setDID(did);
        }
        return Unit.INSTANCE;
    }
}
