/*
 * Inserts one UserInfoTable row from a User by mapping each getter to a column name. It returns
 * the result of the insert call, which is the new row id or -1 on failure.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.User;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.DatabaseKt;

public final class UserInfoWriter extends Lambda implements Function1 {
    public final User user;

    public UserInfoWriter(User user) {
        super(1);
        this.user = user;
    }

    @Override
    public final Object invoke(Object db) {
        SQLiteDatabase database = (SQLiteDatabase) db;
        Intrinsics.checkNotNullParameter(database, "$this$use");
        // Values are stored as the getters return them, except log, where null becomes 0 so the
        // column always receives a number.
        Pair[] pairs = {
                new Pair("uid", user.getUid()),
                new Pair("nickname", user.getNickname()),
                new Pair("area_code", user.getAreaCode()),
                new Pair("email", user.getEmail()),
                new Pair("tmp_email", user.getTmpEmail()),
                new Pair("phone", user.getPhone()),
                new Pair("iso_code", user.getIsocode()),
                new Pair("photo", user.getPhoto()),
                new Pair("language", user.getLang()),
                new Pair("notice", user.getNotice()),
                new Pair("app_config", user.getConfig()),
                new Pair("agree_ver", user.getAgreementVer()),
                new Pair("iot_id", user.getIotId()),
                new Pair("product_key", user.getProductKey()),
                new Pair("device_name", user.getDeviceName()),
                new Pair("device_secret", user.getDeviceSecret()),
                new Pair("log", user.getLog() != null ? user.getLog() : 0)
        };
        // Nothing is deleted and no conflict rule is passed here, so how a repeated uid is treated
        // depends on the table's own definition.
        return DatabaseKt.insert(database, "UserInfoTable", pairs);
    }
}
