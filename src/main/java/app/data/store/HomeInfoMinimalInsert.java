/*
 * Inserts a minimal row in HomeInfoTable that holds only hid, uid and home name, with param_ver
 * fixed at -1.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.anko.db.DatabaseKt;

public final class HomeInfoMinimalInsert extends Lambda implements Function1 {
    public final String homeName;
    public final String hid;
    public final String uid;

    @Override
    public final Object invoke(Object o) {
        SQLiteDatabase database = (SQLiteDatabase) o;
        Intrinsics.checkNotNullParameter(database, "$this$use");
        // Columns not listed here take the table's default, or null if none is defined. The result
        // is the new row id, or -1 on failure.
        return DatabaseKt.insert(database, "HomeInfoTable", new Pair("hid", this.hid), new Pair("uid", this.uid), new Pair("param_ver", -1), new Pair("home_name", this.homeName));
    }

    public HomeInfoMinimalInsert(String hid, String uid, String homeName) {
        super(1);
        this.hid = hid;
        this.uid = uid;
        this.homeName = homeName;
    }
}
