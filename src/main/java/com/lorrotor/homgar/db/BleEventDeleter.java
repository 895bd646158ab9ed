/*
 * Deletes rows from BleDeviceEvent whose eid matches any bean in the given list. It is a function
 * object that HomGarDBHelper.deleteBleDeviceEvents hands to helper.use, which calls invoke with
 * the open SQLiteDatabase.
 */
package com.lorrotor.homgar.db;

import android.database.sqlite.SQLiteDatabase;

import app.database.query.QueryUtils;
import app.helpers.AppUtils;
import app.ui.adapter.UtilityHelper;

import com.lorrotor.homgar.bean.BleDeviceEventBean;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Arrays;

final class BleEventDeleter extends Lambda implements Function1 {
        final ArrayList<BleDeviceEventBean> beanList;

        BleEventDeleter(ArrayList<BleDeviceEventBean> arrayList) {
            super(1);
            this.beanList = arrayList;
        }

        public final Object invoke(Object obj) {
            Pair[] pairs;
            SQLiteDatabase database = (SQLiteDatabase) obj;
            Intrinsics.checkNotNullParameter(database, "$this$use");
            // One slot per bean plus one extra, and every slot starts as a placeholder pair. Slots
            // of beans with a null eid keep that placeholder, and so does the last slot.
            Pair[] pairArr = new Pair[beanList.size() + 1];
            int _len = pairArr.length;
            for (int _i = 0; _i < _len; _i++) {
                pairArr[_i] = new Pair("", 0);
            }
            pairs = pairArr;
            int size = this.beanList.size();
            String s = "";
            // Builds an OR chain with the bean index in each placeholder. For example, eids 5,
            // null, 7 give "(eid={eid0} or eid={eid2}" before the closing parenthesis is added,
            // and pairs 0 and 2 carry 5 and 7.
            for (int _i = 0; _i < size; _i++) {
                if (this.beanList.get(_i).getEid() != null) {
                    String s2 = AppUtils.concatWithInt("eid", _i);
                    Integer eid = this.beanList.get(_i).getEid();
                    Intrinsics.checkNotNull(eid);
                    pairs[_i] = new Pair(s2, eid);
                    s = UtilityHelper.concat2(s, AppUtils.newBuilderWith((s.isEmpty() ? "(" : " or ") + "eid={eid" + _i + "}").toString());
                }
            }
            if (!s.isEmpty()) {
                s = s + ")";
            }
            return QueryUtils.delete(database, "BleDeviceEvent", s, Arrays.copyOf(pairs, pairs.length));
        }
    }
