/*
 * Removes every SubDeviceTable row for one main-device id; deleteSubDevices runs it before
 * EventByMidUidQuery.
 */
package com.lorrotor.homgar.db;

import android.database.sqlite.SQLiteDatabase;

import app.database.query.QueryUtils;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class SubDeviceDeleter extends Lambda implements Function1 {
        final String mid;

        SubDeviceDeleter(String str) {
            super(1);
            this.mid = str;
        }

        public final Object invoke(Object obj) {
            SQLiteDatabase database = (SQLiteDatabase) obj;
            Intrinsics.checkNotNullParameter(database, "$this$use");
            // The {MID} placeholder in the clause is filled from the pair keyed "MID".
            return QueryUtils.delete(database, "SubDeviceTable", "mid = {MID}", new Pair("MID", mid));
        }
    }
