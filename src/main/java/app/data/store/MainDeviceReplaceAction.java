/*
 * Applied to an open SQLiteDatabase, selects the MainDeviceTable rows whose mid equals the given
 * mid and passes the query's cursor to a MainDeviceReader built from the same helper, mid and
 * resultRef.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.db.HomGarDBHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;
import org.jetbrains.anko.db.SelectQueryBuilder;
import org.jetbrains.anko.db.DatabaseKt;

public final class MainDeviceReplaceAction extends Lambda implements Function1 {
    public final HomGarDBHelper deviceDao;

    public final String mid;

    public final ObjectRef<MainDevice> resultRef;

    public MainDeviceReplaceAction(HomGarDBHelper deviceDao, String mid, ObjectRef<MainDevice> resultRef) {
        super(1);
        this.mid = mid;
        this.resultRef = resultRef;
        this.deviceDao = deviceDao;
    }

    @Override
    public final Object invoke(Object $this$use) {
        SQLiteDatabase db = (SQLiteDatabase) $this$use;
        Intrinsics.checkNotNullParameter(db, "$this$use");
        SelectQueryBuilder query = DatabaseKt.select(db, "MainDeviceTable");
        // mid is bound as a parameter rather than placed in the SQL text; the trailing space in
        // the clause has no effect.
        query.whereSimple("(mid=?) ", new String[]{mid});
        ObjectRef<MainDevice> objectRef = resultRef;
        String midValue = mid;
        HomGarDBHelper homGarDbHelper = deviceDao;
        // resultRef is not written here; it is only handed on to MainDeviceReader.
        query.exec(new MainDeviceReader(homGarDbHelper, midValue, objectRef));
        return Unit.INSTANCE;
    }
}
