/*
 * Applied to an open SQLiteDatabase, builds a select on EventTable that matches only rows whose
 * uid and nine other fields all equal those of event. It runs the query with an EventCursorReader,
 * which writes the first match into eventRef and that row's rule text into ruleJsonRef.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.EventBean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;
import org.jetbrains.anko.db.SelectQueryBuilder;
import org.jetbrains.anko.db.DatabaseKt;

public final class EventQueryAction extends Lambda implements Function1 {
    public final ObjectRef<EventBean> eventRef;

    public final EventBean event;

    public final ObjectRef<String> ruleJsonRef;

    public final String uid;

    public EventQueryAction(String uid, EventBean event, ObjectRef<String> ruleJsonRef, ObjectRef<EventBean> eventRef) {
        super(1);
        this.uid = uid;
        this.event = event;
        this.ruleJsonRef = ruleJsonRef;
        this.eventRef = eventRef;
    }

    @Override
    public final Object invoke(Object database) {

        SQLiteDatabase db = (SQLiteDatabase) database;
        Intrinsics.checkNotNullParameter(db, "$this$use");
        SelectQueryBuilder query = DatabaseKt.select(db, "EventTable");
        String userId = uid;
        EventBean eventBean = event;
        ObjectRef<String> objectRef = ruleJsonRef;
        String subDeviceName = eventBean.getSubDeviceName();
        // ruleJsonRef must already hold the rule text to match; null fails the check below.
        String ruleJson = objectRef.element;
        Intrinsics.checkNotNullExpressionValue(ruleJson, "ruleJson");
        String param = eventBean.getParam();
        // Numbers are bound as decimal strings and a null sub-device name is matched as '', so a
        // row whose device_name is NULL is never found, because NULL = '' is not true in SQL.
        query.whereSimple("(uid=?) and (mid=?) and (address=?) and (port=?) and (device_name=?) and (rule=?) and (code=?) and (time=?) and (timezone=?) and (param=?)", new String[]{userId, eventBean.getMid(), String.valueOf(eventBean.getAddr()), String.valueOf(eventBean.getPort()), subDeviceName == null ? "" : subDeviceName, ruleJson, String.valueOf(eventBean.getCode()), eventBean.getTime(), eventBean.getTimezone(), param});

        query.exec(new EventCursorReader(eventRef, ruleJsonRef));
        return Unit.INSTANCE;
    }
}
