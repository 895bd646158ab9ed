/*
 * Deletes every UserInfoTable row whose uid equals the given value, with {UID} filled from the
 * single pair, and returns how many rows were removed, zero when none match.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.DatabaseKt;

public final class UserInfoDeleter extends Lambda implements Function1 {
    public final String uid;
    
    public UserInfoDeleter(String uid) {
        super(1);
        this.uid = uid;
    }
    
    @Override
    public final Object invoke(Object o) {
        SQLiteDatabase database = (SQLiteDatabase)o;
        return DatabaseKt.delete(database, "UserInfoTable", "uid = {UID}", new Pair[]{new Pair("UID", this.uid)});
    }
}
