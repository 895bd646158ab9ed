/*
 * Receives the cursor of the filtered query in SubEventQuery. It logs the where clause, its
 * arguments and the row count, and stores that count in the shared IntRef that
 * HomGarDBHelper.deleteRows returns.
 */
package com.lorrotor.homgar.db;

import android.database.Cursor;

import app.dialog.CommonUtils;
import app.helpers.AppUtils;
import app.text.Logger;
import app.ui.adapter.ViewUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.util.Objects;

final class RecordCountReader extends Lambda implements Function1 {
        /**
         * Used only for the log line; SubEventQuery does the binding.
         */
        final String[] whereArgs;
        final HomGarDBHelper owner;
        final String whereClause;
        final Ref.IntRef countHolder;

        RecordCountReader(String[] strArr, HomGarDBHelper dbHelper, String str, Ref.IntRef ref) {
            super(1);
            this.whereArgs = strArr;
            this.owner = dbHelper;
            this.whereClause = str;
            this.countHolder = ref;
        }

        public final Object invoke(Object obj) {
            int _i;
            Cursor cursor = (Cursor) obj;
            Intrinsics.checkNotNullParameter(cursor, "$this$exec");
            String argsStr = "";
            int length = whereArgs.length;
            // Join the where arguments with commas for the log line
            for (_i = 0; _i < length; _i++) {
                // A comma goes before each argument except while the joined text is still empty,
                // so ["m1", "3"] gives "m1,3".
                boolean z = argsStr.length() == 0;
                argsStr = AppUtils.newBuilderWith(argsStr).append((z) ? whereArgs[_i] : ViewUtilsKt.charToBuilder(',').append(whereArgs[_i]).toString()).toString();
            }
            Logger logger = Logger.instance;

            // Logged at error level under the helper's TAG, which holds its class's simple name.
            String tag = this.owner.TAG;
            StringBuilder sb = AppUtils.newBuilderWith("getRecordCount: whereClause:");
            CommonUtils.appendAll(sb, this.whereClause, ", args:", argsStr, ", count:");
            String message = sb.append(cursor.getCount()).toString();
            Objects.requireNonNull(logger);
            Logger.logError(tag, message);
            // This count is what deleteRows returns; the reader never moves the cursor, it only
            // counts its rows.
            this.countHolder.element = cursor.getCount();
            return Unit.INSTANCE;
        }
    }
