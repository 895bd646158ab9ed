/*
 * Uploads a local file to OSS when invoked with the target object's name bean, using a cached
 * access token when one is still valid and a freshly requested one otherwise. The token is kept as
 * JSON in a preference keyed by the share area plus "_ali_token". With no usable token, the task
 * requests one from the service and hands it to AliTokenResultHandler, which caches it and then
 * uploads, while request errors reach onError through ErrorForwarder. Results arrive only through
 * onSuccess and onError.
 */
package app.text;

import com.google.gson.reflect.TypeToken;

import app.device.ResultHandler;
import app.device.ScreenEventRouter;
import app.device.ErrorLogChain;
import app.device.UrlLogChain;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.api.http.response.base.ResponseTransformer;
import com.lorrotor.homgar.bean.AliTokenBean;
import com.lorrotor.homgar.bean.AliossFileNameBean;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import io.reactivex.Observable;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.reflect.KProperty;

public final class AliOssUploadTask extends Lambda implements Function1 {
   /**
    * Property reference passed to the preference delegate; AliTokenResultHandler writes through
    * the same entry, so both address one stored value.
    */
   public static final KProperty<Object>[] properties;
   public final Gson gson;
   public final String localPath;
   public final String remoteFileName;
   public final boolean overwrite;
   public final Function1<String, Unit> onSuccess;
   public final Function1<Throwable, Unit> onError;

   static {
      KProperty[] propertyArray = new KProperty[1];
      propertyArray[0] = new MutablePropertyReference0Impl(OssUploadHelper.class, "aliTokenInfo", "<v#2>", 0);
      properties = propertyArray;
   }

   public AliOssUploadTask(Gson gson, String localPath, String remoteFileName, boolean overwrite, Function1<String, Unit> onSuccess, Function1<Throwable, Unit> onError) {
      super(1);
      this.gson = gson;
      this.localPath = localPath;
      this.remoteFileName = remoteFileName;
      this.overwrite = overwrite;
      this.onSuccess = onSuccess;
      this.onError = onError;
   }

   @Override
   public final Object invoke(Object fileName) {
      AliossFileNameBean aliossFileName = (AliossFileNameBean)fileName;
      Intrinsics.checkNotNullParameter(aliossFileName, "aliossFileName");
      // Holder shared with AliTokenResultHandler; it stays null unless a cached token passes the
      // expiry check below or a fetched token arrives later.
      ObjectRef<AliTokenBean> aliTokenBean = new ObjectRef<>();
      Business business = Business.INSTANCE;
      PreferenceDelegate<String> tokenPref = new PreferenceDelegate<>(business.getSHARE_AREA() + "_ali_token", "");
      KProperty<Object>[] tokenProperties = properties;
      String aliToken = (String)tokenPref.getValue(tokenProperties[0]);
      // Reuse the cached token while it has not expired
      if (aliToken.length() > 0) {
         Type type = new TypeToken<AliTokenBean>() { }.getType();
         AliTokenBean cachedBean = (AliTokenBean)this.gson.fromJson((String)tokenPref.getValue(tokenProperties[0]), type);
         long currentTimeMillis = System.currentTimeMillis();
         // The server time offset is scaled by 1000 and added to the local clock before the
         // comparison. Example: offset 5 and local time 1,000,000 give 1,005,000; an expiration of
         // 1,004,000 fails, so a new token is fetched.
         if (business.getApiTimeDiff() * 1000 + currentTimeMillis < cachedBean.getExpiration()) {
            aliTokenBean.element = cachedBean;
         }
      }

      AliTokenBean cachedToken = (AliTokenBean)aliTokenBean.element;
      Unit uploaded;
      if (cachedToken != null) {
         OssUploadHelper uploadHelper = OssUploadHelper.instance;
         OssUploadHelper.appendObject(uploadHelper, OssUploadHelper.createOssClient(uploadHelper, cachedToken), aliossFileName, this.localPath, this.remoteFileName, this.overwrite, this.onSuccess, this.onError);
         uploaded = Unit.INSTANCE;
      } else {
         uploaded = null;
      }

      // Null means no cached token or an expired one; on this path the upload happens later,
      // inside AliTokenResultHandler.
      if (uploaded == null) {
         OssUploadHelper uploadHelper = OssUploadHelper.instance;
         AliTokenResultHandler resultHandler = new AliTokenResultHandler(aliTokenBean, this.gson, uploadHelper, aliossFileName, this.localPath, this.remoteFileName, this.overwrite, this.onSuccess, this.onError, tokenPref);
         ErrorForwarder errorForwarder = new ErrorForwarder(this.onError);
         Observable tokenRequest = ServiceGenerator.INSTANCE.createHomgarService(business.getMToken()).aliyunTokens().compose(ResponseTransformer.INSTANCE.handleResult());
         ScreenEventRouter successConsumer = new ScreenEventRouter(resultHandler, 8);
         ResultHandler errorConsumer = new ResultHandler(errorForwarder, 11);
         // Subscribing starts the token request; the two wrappers adapt the handlers to the
         // success and error arguments of subscribe.
         tokenRequest.subscribe(successConsumer, errorConsumer);
      }
      return Unit.INSTANCE;
   }
}
