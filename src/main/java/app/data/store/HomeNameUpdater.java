/*
 * Sets param_ver to -1 on a home's HomeInfoTable row, matched by hid and the current uid, and
 * writes the home name too when it is non-empty. invoke returns the number of rows the update
 * changed.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.UpdateQueryBuilder;
import org.jetbrains.anko.db.DatabaseKt;

public final class HomeNameUpdater extends Lambda implements Function1 {
    public final Home home;
    
    public HomeNameUpdater(Home home) {
        super(1);
        this.home = home;
    }
    
    @Override
    public final Object invoke(Object o) {
        int result;
        SQLiteDatabase database = (SQLiteDatabase)o;
        // An empty name is never written, so the stored name survives: with home_name "" only
        // param_ver changes, with "Garden" both columns change.
        int hasName = this.home.getHomeName().length() > 0 ? 1 : 0;
        if (hasName != 0) {
            Pair[] values = new Pair[2];
            values[0] = new Pair<>("home_name", this.home.getHomeName());
            values[1] = new Pair<>("param_ver", Integer.valueOf(-1));
            UpdateQueryBuilder query = DatabaseKt.update(database, "HomeInfoTable", values);
            query.whereSimple("(hid=?) and (uid=?)", this.home.getHid(), Business.INSTANCE.getUID());
            result = query.exec();
        } else {
            Pair[] values = new Pair[1];
            values[0] = new Pair<>("param_ver", Integer.valueOf(-1));
            UpdateQueryBuilder query = DatabaseKt.update(database, "HomeInfoTable", values);
            query.whereSimple("(hid=?) and (uid=?)", this.home.getHid(), Business.INSTANCE.getUID());
            result = query.exec();
        }
        // result is the row count from exec; 0 means no row had this hid and uid.
        return result;
    }
}
