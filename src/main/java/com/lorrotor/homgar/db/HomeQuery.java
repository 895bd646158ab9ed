/*
 * Selects the HomeInfoTable rows for one user id and hands the cursor to HomeListReader, which
 * fills the caller's ObjectRef; queryHomes runs it through helper.use.
 */
package com.lorrotor.homgar.db;

import android.database.sqlite.SQLiteDatabase;

import app.database.query.QueryUtils;
import app.database.query.TableQuery;

import com.lorrotor.homgar.bean.Home;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;

final class HomeQuery extends Lambda implements Function1 {
        final String uid;
        final Ref.ObjectRef<ArrayList<Home>> result;

        HomeQuery(final String uid, Ref.ObjectRef<ArrayList<Home>> ref) {
            super(1);
            this.uid = uid;
            this.result = ref;
        }

        /**
         * The where clause binds uid through the ? placeholder. result.element must already hold a
         * list, because the reader only appends.
         */
        public final Object invoke(Object obj) {
            SQLiteDatabase database = (SQLiteDatabase) obj;
            Intrinsics.checkNotNullParameter(database, "$this$use");
            TableQuery table = QueryUtils.query(database, "HomeInfoTable");
            table.where("uid=?", uid);
            table.queryCursor(new HomeListReader(result));
            return Unit.INSTANCE;
        }
    }
