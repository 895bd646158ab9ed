/*
 * Handles a successful token response for an upload. It publishes the token into the holder shared
 * with AliOssUploadTask and saves it as JSON in the token preference. It then builds an OSS client
 * from the token and starts the upload through OssUploadHelper.appendObject, using the file names
 * and callbacks captured at construction. Each invocation starts one upload.
 */
package app.text;

import com.alibaba.sdk.android.oss.OSSClient;
import com.lorrotor.homgar.bean.AliTokenBean;
import com.lorrotor.homgar.bean.AliossFileNameBean;
import com.google.gson.Gson;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class AliTokenResultHandler extends Lambda implements Function1 {
   public final ObjectRef<AliTokenBean> aliTokenBean;
   public final Gson gson;
   public final OssUploadHelper uploadHelper;
   public final AliossFileNameBean aliossFileName;
   public final String localPath;
   public final String remoteFileName;
   public final boolean overwrite;
   public final Function1<String, Unit> onSuccess;
   public final Function1<Throwable, Unit> onError;
   public final PreferenceDelegate<String> tokenPreference;

   public AliTokenResultHandler(ObjectRef<AliTokenBean> aliTokenBean, Gson gson, OssUploadHelper uploadHelper, AliossFileNameBean aliossFileName, String localPath, String remoteFileName, boolean overwrite, Function1<? super String, Unit> onSuccess, Function1<? super Throwable, Unit> onError, PreferenceDelegate<String> tokenPreference) {
      super(1);
      this.aliTokenBean = aliTokenBean;
      this.gson = gson;
      this.uploadHelper = uploadHelper;
      this.aliossFileName = aliossFileName;
      this.localPath = localPath;
      this.remoteFileName = remoteFileName;
      this.overwrite = overwrite;
      this.onSuccess = (Function1<String, Unit>)onSuccess;
      this.onError = (Function1<Throwable, Unit>)onError;
      this.tokenPreference = tokenPreference;
   }

   @Override
   public final Object invoke(Object result) {
      AliTokenBean tokenBean = (AliTokenBean)result;
      Intrinsics.checkNotNullParameter(tokenBean, "aliTokenBeanResult");
      this.aliTokenBean.element = tokenBean;
      PreferenceDelegate<String> preference = this.tokenPreference;
      String tokenJson = this.gson.toJson(tokenBean);
      Intrinsics.checkNotNullExpressionValue(tokenJson, "gson.toJson(aliTokenBeanResult)");
      // Writing through AliOssUploadTask.properties[0] targets the same preference the task reads,
      // so later tasks reuse this token and skip the network request until it expires. The cache
      // is written before the upload starts, so a failed upload still leaves the token stored.
      preference.setValue(AliOssUploadTask.properties[0], tokenJson);
      OSSClient client = OssUploadHelper.createOssClient(this.uploadHelper, tokenBean);
      OssUploadHelper.appendObject(this.uploadHelper, client, this.aliossFileName, this.localPath, this.remoteFileName, this.overwrite, this.onSuccess, this.onError);
      return Unit.INSTANCE;
   }
}
