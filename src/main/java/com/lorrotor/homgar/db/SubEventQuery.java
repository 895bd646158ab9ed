/*
 * Queries one table with a caller's where clause and arguments, and lets RecordCountReader store
 * how many rows match. HomGarDBHelper.deleteRows runs it through helper.use and returns that
 * count.
 */
package com.lorrotor.homgar.db;

import android.database.sqlite.SQLiteDatabase;

import app.database.query.QueryUtils;
import app.database.query.TableQuery;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.util.Arrays;

final class SubEventQuery extends Lambda implements Function1 {
        final String where;
        final String[] args;
        final String table;
        final HomGarDBHelper helper;
        final Ref.IntRef result;

        SubEventQuery(String str, String str2, String[] strArr, HomGarDBHelper dbHelper, Ref.IntRef ref) {
            super(1);
            this.table = str;
            this.where = str2;
            this.args = strArr;
            this.helper = dbHelper;
            this.result = ref;
        }

        public final Object invoke(Object obj) {
            SQLiteDatabase database = (SQLiteDatabase) obj;
            Intrinsics.checkNotNullParameter(database, "$this$use");
            TableQuery table = QueryUtils.query(database, this.table);
            // With a null where clause no query runs and the IntRef keeps its initial 0. With a
            // non-null clause, args must be non-null, because it is copied here and read again for
            // logging.
            if (this.where != null) {
                table.where(this.where, Arrays.copyOf(this.args, this.args.length));
                table.queryCursor(new RecordCountReader(this.args, helper, where, result));
            }
            return Unit.INSTANCE;
        }
    }
