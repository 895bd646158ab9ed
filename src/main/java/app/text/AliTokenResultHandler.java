package app.text;

import com.alibaba.sdk.android.oss.OSSClient;
import com.lorrotor.homgar.bean.AliTokenBean;
import com.lorrotor.homgar.bean.AliossFileNameBean;
import com.google.gson.Gson;

/**
 * Runs after a fresh OSS token arrives. It holds everything needed to resume the upload that was
 * waiting on the token.
 */
public final class AliTokenResultHandler extends qi.j_2 implements pi.l_2 {
   public final qi.y_2<AliTokenBean> aliTokenBean;
   public final Gson gson;
   public final OssUploadHelper uploadHelper;
   public final AliossFileNameBean aliossFileName;
   public final String localPath;
   public final String remoteFileName;
   public final boolean overwrite;
   public final pi.l_2<String, fi.m_2> onSuccess;
   public final pi.l_2<Throwable, fi.m_2> onError;
   public final PreferenceDelegate<String> tokenPreference;

   public AliTokenResultHandler(qi.y_2<AliTokenBean> aliTokenBean, Gson gson, OssUploadHelper uploadHelper, AliossFileNameBean aliossFileName, String localPath, String remoteFileName, boolean overwrite, pi.l_2<? super String, fi.m_2> onSuccess, pi.l_2<? super Throwable, fi.m_2> onError, PreferenceDelegate<String> tokenPreference) {
      super(1);
      this.aliTokenBean = aliTokenBean;
      this.gson = gson;
      this.uploadHelper = uploadHelper;
      this.aliossFileName = aliossFileName;
      this.localPath = localPath;
      this.remoteFileName = remoteFileName;
      this.overwrite = overwrite;
      this.onSuccess = (pi.l_2<String, fi.m_2>)onSuccess;
      this.onError = (pi.l_2<Throwable, fi.m_2>)onError;
      this.tokenPreference = tokenPreference;
   }

   @Override
   public final Object invoke(Object result) {
      AliTokenBean tokenBean = (AliTokenBean)result;
      qi.i_2.f(tokenBean, "aliTokenBeanResult");
      // Publish the token to the shared holder and persist it before uploading. A later
      // AliOssUploadTask then reuses it from preferences until it expires, instead of requesting
      // another.
      this.aliTokenBean.a = tokenBean;
      PreferenceDelegate<String> preference = this.tokenPreference;
      String tokenJson = this.gson.toJson(tokenBean);
      qi.i_2.e(tokenJson, "gson.toJson(aliTokenBeanResult)");
      // Uses the same property descriptor as the key that AliOssUploadTask reads, so both sides
      // see one stored value.
      preference.setValue(AliOssUploadTask.properties[0], tokenJson);
      OSSClient client = OssUploadHelper.createOssClient(this.uploadHelper, tokenBean);
      OssUploadHelper.appendObject(this.uploadHelper, client, this.aliossFileName, this.localPath, this.remoteFileName, this.overwrite, this.onSuccess, this.onError);
      return fi.m_2.a;
   }
}
