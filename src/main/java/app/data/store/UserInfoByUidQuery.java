/*
 * Selects the UserInfoTable rows for one uid and passes the cursor to UserReader, which stores a
 * User built from the first row in the shared ObjectRef. The caller reads result.element after the
 * use block; when no row matches, it is left as it was.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

import org.jetbrains.anko.db.DatabaseKt;
import org.jetbrains.anko.db.SelectQueryBuilder;

public final class UserInfoByUidQuery extends Lambda implements Function1 {
   public final String uid;
   public final ObjectRef<User> result;

   public UserInfoByUidQuery(String uid, ObjectRef<User> result) {
      super(1);
      this.uid = uid;
      this.result = result;
   }

   @Override
   public final Object invoke(Object p1) {
      SQLiteDatabase database = (SQLiteDatabase)p1;
      Intrinsics.checkNotNullParameter(database, "$this$use");
      SelectQueryBuilder query = DatabaseKt.select(database, "UserInfoTable");
      // toString on the uid String returns the same string; a null uid throws here.
      query.whereSimple("uid = ?", this.uid.toString());
      query.exec(new UserReader(this.uid, this.result));
      return Unit.INSTANCE;
   }
}
