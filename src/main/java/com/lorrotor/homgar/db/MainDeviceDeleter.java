/*
 * Removes the MainDeviceTable rows for one main-device id; deleteMainDevice runs it after clearing
 * sub-devices.
 */
package com.lorrotor.homgar.db;

import android.database.sqlite.SQLiteDatabase;

import app.database.query.QueryUtils;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class MainDeviceDeleter extends Lambda implements Function1 {
        final String mid;

        MainDeviceDeleter(String mid) {
            super(1);
            this.mid = mid;
        }

        public final Object invoke(Object obj) {
            SQLiteDatabase database = (SQLiteDatabase) obj;
            Intrinsics.checkNotNullParameter(database, "$this$use");
            // The {MID} placeholder takes its value from the pair keyed "MID", and the result of
            // the delete call is returned unchanged.
            return QueryUtils.delete(database,
                    "MainDeviceTable", "mid = {MID}",
                    new Pair<>("MID", mid));
        }
    }
