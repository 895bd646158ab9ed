/*
 * Deletes the EventTable rows that match both a main-device id and a user id, as a function object
 * that HomGarDBHelper.deleteEventList runs through helper.use.
 */
package com.lorrotor.homgar.db;

import android.database.sqlite.SQLiteDatabase;

import app.database.query.QueryUtils;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class EventListDeleter extends Lambda implements Function1 {
        final String mid;
        final String uid;

        EventListDeleter(String str, String str2) {
            super(1);
            this.mid = str;
            this.uid = str2;
        }

        public final Object invoke(Object obj) {
            SQLiteDatabase database = (SQLiteDatabase) obj;
            Intrinsics.checkNotNullParameter(database, "$this$use");
            // The {MID} and {UID} placeholders correspond to the keys of the two pairs, so a key
            // and its placeholder must change together.
            return QueryUtils.delete(database, "EventTable",
                    "mid = {MID} and uid = {UID}",
                    new Pair<>("MID", mid),
                    new Pair<>("UID", uid));
        }
    }
