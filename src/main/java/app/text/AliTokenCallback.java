/*
 * Handles a freshly fetched upload token. It keeps the bean in a shared reference and stores its
 * Gson JSON in a string preference. It then builds an OSS client from the token and starts
 * uploading filePath through OssUploadHelper.putObject. Success and failure reach the caller only
 * through onSuccess and onError, and invoke itself returns Unit.
 */
package app.text;

import com.alibaba.sdk.android.oss.OSSClient;
import com.lorrotor.homgar.bean.AliTokenBean;
import com.lorrotor.homgar.bean.AliossFileNameBean;
import com.google.gson.Gson;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class AliTokenCallback extends Lambda implements Function1 {
   public final Ref.ObjectRef<AliTokenBean> tokenRef;
   public final Gson gson;
   public final OssUploadHelper uploadHelper;
   public final AliossFileNameBean fileNameBean;
   public final String filePath;
   public final Function1<String, Unit> onSuccess;
   public final Function1<Throwable, Unit> onError;
   public final PreferenceDelegate<String> tokenPreference;

   @SuppressWarnings("unchecked")
   public AliTokenCallback(Ref.ObjectRef<AliTokenBean> tokenRef, Gson gson, OssUploadHelper uploadHelper, AliossFileNameBean fileNameBean, String filePath, Function1<? super String, Unit> onSuccess, Function1<? super Throwable, Unit> onError, PreferenceDelegate<String> tokenPreference) {
      super(1);
      this.tokenRef = tokenRef;
      this.gson = gson;
      this.uploadHelper = uploadHelper;
      this.fileNameBean = fileNameBean;
      this.filePath = filePath;
      this.onSuccess = (Function1<String, Unit>) onSuccess;
      this.onError = (Function1<Throwable, Unit>) onError;
      this.tokenPreference = tokenPreference;
   }

   @Override
   public final Object invoke(Object result) {
      // A result of any other type throws ClassCastException here, before the shared reference or
      // the preference changes.
      AliTokenBean tokenBean = (AliTokenBean)result;
      this.tokenRef.element = tokenBean;
      PreferenceDelegate<String> preference = this.tokenPreference;
      String json = this.gson.toJson(tokenBean);
      // The token is saved before the upload starts, so it stays stored even if the upload fails.
      // It uses OssUploadCallback's first delegated property.
      preference.setValue(OssUploadCallback.propertyRefs[0], json);
      OSSClient client = OssUploadHelper.createOssClient(this.uploadHelper, tokenBean);
      OssUploadHelper.putObject(this.uploadHelper, client, this.fileNameBean, this.filePath, this.onSuccess, this.onError);
      return Unit.INSTANCE;
   }
}
