/*
 * Queries EventTable for events of a set of main device ids within an inclusive timestamp range
 * for one uid, newest first, one page at a time. It assembles the where clause text and a matching
 * argument array, then hands the cursor to EventListReader, which appends the results to the
 * shared events list.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import app.ui.adapter.UtilityHelper;
import app.util.ViewUtils;

import com.lorrotor.homgar.bean.EventBean;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.SpreadBuilder;
import org.jetbrains.anko.db.SelectQueryBuilder;
import org.jetbrains.anko.db.DatabaseKt;
import org.jetbrains.anko.db.SqlOrderDirection;

public final class EventQuery extends Lambda implements Function1 {
    public final String[] mids;

    public final long startTime;

    public final long endTime;

    public final String uid;

    public final int limit;

    public final int offset;

    public final ArrayList<EventBean> events;

    public EventQuery(String[] mids, long startTime, long endTime, String uid, int limit, int offset, ArrayList<EventBean> events) {
        super(1);
        this.mids = mids;
        this.startTime = startTime;
        this.endTime = endTime;
        this.uid = uid;
        this.limit = limit;
        this.offset = offset;
        this.events = events;
    }

    @Override
    public final Object invoke(Object db) {
        SQLiteDatabase database = (SQLiteDatabase) db;
        Intrinsics.checkNotNullParameter(database, "$this$use");
        // This local holds the where clause text, while the field this.mids holds the id values
        // bound to it.
        String mids = "";

        // Builds "(mid=? or mid=? ...)" with one placeholder per main device id
        for (int i = 0; i < this.mids.length; ++i) {
            // Example with two ids: i=0 gives "(mid=? or " and i=1 gives "mid=?)", so the clause
            // becomes "(mid=? or mid=?)". A single id gives "(mid=?)".
            String m = UtilityHelper.concat2(i == 0 ? "(" : "", "mid=?");
            if (i != this.mids.length - 1) {
                m = UtilityHelper.concat2(m, " or ");
            }

            if (i == this.mids.length - 1) {
                m = ViewUtils.appendChar(m, ')');
            }

            mids = UtilityHelper.concat2(mids, m);
        }

        mids = UtilityHelper.concat2(mids, "and (timestamp>=?) and (timestamp<=?) and (uid=?)");
        SelectQueryBuilder query = DatabaseKt.select(database, "EventTable");
        SpreadBuilder _argList = new SpreadBuilder(4);
        // Arguments must follow placeholder order: each mid first, then start, end and uid,
        // matching the clause built above.
        _argList.addSpread(this.mids);
        String startTimeMid = String.valueOf(startTime);
        _argList.add(startTimeMid);
        String endTimeMid = String.valueOf(endTime);
        _argList.add(endTimeMid);
        String uidMid = uid;
        _argList.add(uidMid);
        String[] args = new String[_argList.size()];
        query.whereSimple(mids, (String[]) _argList.toArray(args));
        // Sorting by timestamp descending before the limit makes the offset count from the newest
        // event. For example, offset 20 with limit 20 returns the 21st to 40th newest rows.
        query.orderBy("timestamp", SqlOrderDirection.DESC);
        query.limit(offset, limit);
        query.exec(new EventListReader(events));
        return Unit.INSTANCE;
    }
}
