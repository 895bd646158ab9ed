/*
 * Finds the stored Timezone for a zone name and puts it in a shared ObjectRef. invoke first
 * queries TimezoneTable for an exact zone_name match through TimezoneByCountryReader. If the
 * holder is still null, it loads the whole table with TimezoneListReader and accepts the first
 * zone whose first and last "/" segments equal those of the requested name. this$0 supplies only
 * the log tag.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.Timezone;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.database.query.DbTableHelper;
import app.database.query.TableQuery;
import app.helpers.AppUtils;
import app.text.Logger;
import app.util.ExceptionUtil;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.text.StringsKt;

public final class TimezoneLookup extends Lambda implements Function1 {
    public final String $zoneName;
    public final ObjectRef $result;
    public final CountryDbManager this$0;

    public TimezoneLookup(String str, ObjectRef objectRef, CountryDbManager countryDbManager) {
        super(1);
        this.$zoneName = str;
        this.$result = objectRef;
        this.this$0 = countryDbManager;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        invoke((SQLiteDatabase) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(SQLiteDatabase sQLiteDatabase) {
        Intrinsics.checkNotNullParameter(sQLiteDatabase, "$this$use");
        TableQuery query = DbTableHelper.tableQuery(sQLiteDatabase, "TimezoneTable");
        query.where("(zone_name=?)", this.$zoneName);
        query.queryCursor(new TimezoneByCountryReader(this.$zoneName, this.$result));
        // The fallback runs only when the exact query left the holder null, and it logs the
        // unmatched name first.
        if (this.$result.element == null) {
            Logger.logError(this.this$0.tag, AppUtils.newBuilderWith("匹配不到时区[").append(this.$zoneName).append("]，采用头尾判断").toString());
            ArrayList arrayList = new ArrayList();
            DbTableHelper.tableQuery(sQLiteDatabase, "TimezoneTable").queryCursor(new TimezoneListReader(arrayList));
            // No exact match: compare the first and last parts of the zone names
            try {
                // For "America/Indiana/Indianapolis" the parts are "America" and "Indianapolis",
                // which match a stored "America/Indianapolis". A name with no "/" uses the whole
                // name as both parts.
                List list = StringsKt.split(this.$zoneName, new String[]{"/"}, false, 0);
                String str = (String) list.get(0);
                String str2 = (String) list.get(list.size() - 1);
                Iterator it = arrayList.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Timezone timezone = (Timezone) it.next();
                    List list2 = StringsKt.split(timezone.getZone(), new String[]{"/"}, false, 0);
                    String str3 = (String) list2.get(0);
                    String str4 = (String) list2.get(list2.size() - 1);
                    // The first match in table order wins and ends the loop. If nothing matches,
                    // the holder stays null.
                    if (Intrinsics.areEqual(str, str3) && Intrinsics.areEqual(str2, str4)) {
                        Logger.logError(this.this$0.tag, "匹配到时区[" + timezone.getZone() + "]");
                        this.$result.element = timezone;
                        break;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                Logger.logError(this.this$0.tag, ExceptionUtil.stackTraceString(e));
            }
        }
    }
}
