/*
 * Loads one page of events for a set of device mids and a user, limited to a timestamp ceiling,
 * newest first. invoke(SQLiteDatabase) builds the selection text and its argument array in
 * matching order, then sorts by timestamp descending and sets an offset-and-count limit. The
 * cursor goes to an EventRowReader, which appends each event to the caller's $resultList.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.EventBean;

import java.util.ArrayList;

import app.database.query.DbTableHelper;
import app.database.query.TableQuery;
import app.ui.adapter.UtilityHelper;
import app.util.ViewUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.SpreadBuilder;

public final class EventPageQuery extends Lambda implements Function1 {
    public final String[] $mids;
    public final long $timestamp;
    public final String $uid;
    public final int $start;
    public final int $size;
    public final ArrayList<EventBean> $resultList;

    public EventPageQuery(String[] strArr, long j, String str, int i, int i2, ArrayList<EventBean> arrayList) {
        super(1);
        this.$mids = strArr;
        this.$timestamp = j;
        this.$uid = str;
        this.$start = i;
        this.$size = i2;
        this.$resultList = arrayList;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        invoke((SQLiteDatabase) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(SQLiteDatabase sQLiteDatabase) {
        Intrinsics.checkNotNullParameter(sQLiteDatabase, "$this$use");
        // Builds "(mid=? or mid=? ... )" with one placeholder per mid
        String str = "";
        // For mids {"a","b"} the loop yields "(mid=? or mid=?)": the first item opens the bracket,
        // every item except the last adds " or ", and the last one closes the bracket.
        for (int i = 0; i < this.$mids.length; i++) {
            String str2 = i == 0 ? "(" : "";
            String strConcat2 = UtilityHelper.concat2(str2, "mid=?");
            if (i != this.$mids.length - 1) {
                strConcat2 = UtilityHelper.concat2(strConcat2, " or ");
            }
            if (i == this.$mids.length - 1) {
                strConcat2 = ViewUtils.appendChar(strConcat2, ')');
            }
            str = UtilityHelper.concat2(str, strConcat2);
        }
        // For two mids the full selection reads "(mid=? or mid=?)and (timestamp<=?) and (uid=?)".
        String selection = UtilityHelper.concat2(str, "and (timestamp<=?) and (uid=?)");
        TableQuery query = DbTableHelper.tableQuery(sQLiteDatabase, "EventTable");
        SpreadBuilder spreadBuilder = new SpreadBuilder(3);
        // Arguments must follow the order of the placeholders: all mids first, then the timestamp
        // as text, then uid, for example [a, b, ts, uid].
        spreadBuilder.addSpread(this.$mids);
        spreadBuilder.add(String.valueOf(this.$timestamp));
        spreadBuilder.add(this.$uid);
        query.where(selection, (String[]) spreadBuilder.toArray(new String[spreadBuilder.size()]));
        query.orderByTimestampDesc();
        // start 20 and size 10 give the text "20, 10", the comma form of an SQL limit in which the
        // first number is the rows skipped and the second is the most rows returned.
        query.setLimit(this.$start + ", " + this.$size);
        query.queryCursor(new EventRowReader(this.$resultList));
    }
}
