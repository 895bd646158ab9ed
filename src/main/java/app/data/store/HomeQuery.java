/*
 * Fetches the stored home for one hid and uid pair into a shared ObjectRef. invoke(SQLiteDatabase)
 * filters HomeInfoTable on both keys and gives the cursor to a HomeRowReader, which fills
 * $result.element only if a row exists.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import app.database.query.DbTableHelper;
import app.database.query.TableQuery;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class HomeQuery extends Lambda implements Function1 {
    public final String $hid;
    public final String $uid;
    public final ObjectRef $result;

    public HomeQuery(String str, String str2, ObjectRef objectRef) {
        super(1);
        this.$hid = str;
        this.$uid = str2;
        this.$result = objectRef;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        invoke((SQLiteDatabase) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(SQLiteDatabase sQLiteDatabase) {
        Intrinsics.checkNotNullParameter(sQLiteDatabase, "$this$use");
        TableQuery query = DbTableHelper.tableQuery(sQLiteDatabase, "HomeInfoTable");
        // Both keys must match. With no matching row, the holder keeps whatever value the caller
        // put in it.
        query.where("(hid=?) and (uid=?)", this.$hid, this.$uid);
        query.queryCursor(new HomeRowReader(this.$hid, this.$result));
    }
}
