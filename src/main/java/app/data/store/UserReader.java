/*
 * Builds a User from the first row of a UserInfoTable cursor and stores it in the caller's
 * ObjectRef. Most text columns are copied as null when SQL NULL, and agree_ver falls back to an
 * empty string. Four identity columns must be present or the read fails. The uid is the one the
 * query filtered on, not a column value.
 */
package app.data.store;

import android.database.Cursor;

import com.lorrotor.homgar.bean.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

/**
 * Function1 that reads the first UserInfoTable row into the result reference.
 */
public final class UserReader extends Lambda implements Function1 {
   /**
    * Written only when the cursor has a row.
    */
   public final ObjectRef<User> result;
   /**
    * Passed to User as its uid; the reader does not read a uid column.
    */
   public final String uid;

   public UserReader(String uid, ObjectRef result) {
      super(1);
      this.uid = uid;
      this.result = result;
   }

   @Override
   public final Object invoke(Object $this$exec) {
      Cursor cursor = (Cursor)$this$exec;
      Intrinsics.checkNotNullParameter(cursor, "$this$exec");
      // Only the first row counts; an empty cursor returns without touching the result.
      if(cursor.moveToNext()) {
         ObjectRef<User> user = this.result;
         int index = cursor.getColumnIndexOrThrow("nickname");
         String nickname;
         if(cursor.isNull(index)) {
            nickname = null;
         } else {
            nickname = cursor.getString(index);
         }

         String areaCode;
         index = cursor.getColumnIndexOrThrow("area_code");
         if(cursor.isNull(index)) {
            areaCode = null;
         } else {
            areaCode = cursor.getString(index);
         }

         String email;
         index = cursor.getColumnIndexOrThrow("email");
         if(cursor.isNull(index)) {
            email = null;
         } else {
            email = cursor.getString(index);
         }

         String tmp;
         index = cursor.getColumnIndexOrThrow("tmp_email");
         if(cursor.isNull(index)) {
            tmp = null;
         } else {
            tmp = cursor.getString(index);
         }

         String phone;
         index = cursor.getColumnIndexOrThrow("phone");
         if(cursor.isNull(index)) {
            phone = null;
         } else {
            phone = cursor.getString(index);
         }

         String isoCode;
         index = cursor.getColumnIndexOrThrow("iso_code");
         if(cursor.isNull(index)) {
            isoCode = null;
         } else {
            isoCode = cursor.getString(index);
         }

         String photo;
         index = cursor.getColumnIndexOrThrow("photo");
         if(cursor.isNull(index)) {
            photo = null;
         } else {
            photo = cursor.getString(index);
         }

         String language;
         index = cursor.getColumnIndexOrThrow("language");
         if(cursor.isNull(index)) {
            language = null;
         } else {
            language = cursor.getString(index);
         }

         // notice and log are read as plain ints with no null check.
         int notice = cursor.getInt(cursor.getColumnIndexOrThrow("notice"));
         index = cursor.getColumnIndexOrThrow("app_config");
         String appConfig;
         if(cursor.isNull(index)) {
            appConfig = null;
         } else {
            appConfig = cursor.getString(index);
         }

         String agreeVer;
         // A NULL agree_ver becomes "", so User never receives null for it.
         if((agreeVer = cursor.getString(cursor.getColumnIndexOrThrow("agree_ver"))) == null) {
            agreeVer = "";
         }

         String iotId = cursor.getString(cursor.getColumnIndexOrThrow("iot_id"));
         String key = cursor.getString(cursor.getColumnIndexOrThrow("product_key"));
         String deviceName = cursor.getString(cursor.getColumnIndexOrThrow("device_name"));
         String secret = cursor.getString(cursor.getColumnIndexOrThrow("device_secret"));
         int log = cursor.getInt(cursor.getColumnIndexOrThrow("log"));
         String uid = this.uid;
         // These checks throw a NullPointerException if iot_id, product_key, device_name or
         // device_secret is NULL, and the result then stays unset.
         Intrinsics.checkNotNullExpressionValue(iotId, "getString(getColumnIndex…ow(UserInfoTable.IOT_ID))");
         Intrinsics.checkNotNullExpressionValue(key, "getString(getColumnIndex…erInfoTable.PRODUCT_KEY))");
         Intrinsics.checkNotNullExpressionValue(deviceName, "getString(getColumnIndex…erInfoTable.DEVICE_NAME))");
         Intrinsics.checkNotNullExpressionValue(secret, "getString(getColumnIndex…InfoTable.DEVICE_SECRET))");
         // Arguments follow User's parameter order, not the read order: photo is read after
         // iso_code but passed third.
         User param = new User(uid, nickname, photo, areaCode, phone, email, tmp, language, isoCode, notice, appConfig, agreeVer, iotId, key, deviceName, secret, log);
         user.element = param;
      }

      return Unit.INSTANCE;
   }
}
