/*
 * Overwrites the profile columns of a user's row in UserInfoTable with the values of a User,
 * matching on uid. It updates rather than inserts, so nothing is stored when no row carries that
 * uid. The number of updated rows is returned.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.User;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.anko.db.DatabaseKt;
import org.jetbrains.anko.db.UpdateQueryBuilder;

public final class UserInfoInsert extends Lambda implements Function1 {
    public final User user;

    @Override
    public final Object invoke(Object o) {
        SQLiteDatabase database = (SQLiteDatabase) o;
        Intrinsics.checkNotNullParameter(database, "$this$use");
        // A null log value is stored as 0, and every other field goes in as its getter returns it.
        // The uid itself is not among the columns set, so the row keeps its key.
        UpdateQueryBuilder update = DatabaseKt.update(database, "UserInfoTable", new Pair("nickname", this.user.getNickname()), new Pair("area_code", this.user.getAreaCode()), new Pair("email", this.user.getEmail()), new Pair("tmp_email", this.user.getTmpEmail()), new Pair("phone", this.user.getPhone()), new Pair("iso_code", this.user.getIsocode()), new Pair("photo", this.user.getPhoto()), new Pair("language", this.user.getLang()), new Pair("notice", this.user.getNotice()), new Pair("app_config", this.user.getConfig()), new Pair("agree_ver", this.user.getAgreementVer()), new Pair("iot_id", this.user.getIotId()), new Pair("product_key", this.user.getProductKey()), new Pair("device_name", this.user.getDeviceName()), new Pair("device_secret", this.user.getDeviceSecret()), new Pair("log", Integer.valueOf(this.user.getLog() == null ? 0 : this.user.getLog().intValue())));
        update.whereSimple("uid = ?", this.user.getUid());
        // Returns how many rows changed: 0 when the uid is unknown, 1 for a single matching row.
        return update.exec();
    }

    public UserInfoInsert(User user) {
        super(1);
        this.user = user;
    }
}
