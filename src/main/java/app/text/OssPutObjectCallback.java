/*
 * OSS completion callback that holds the file-name bean and the caller's two callbacks, turning a
 * finished upload into a URL string or a Throwable.
 */
package app.text;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.lorrotor.homgar.bean.AliossFileNameBean;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Completion callback for an OSS upload. On success it reports the object's public URL; on failure
 * it reports the exception's cause, or the exception itself when it has no cause.
 */
public final class OssPutObjectCallback implements OSSCompletedCallback {
   public final AliossFileNameBean aliossFileName;
   public final Function1<String, Unit> onSuccess;
   public final Function1<Throwable, Unit> onError;

   public OssPutObjectCallback(AliossFileNameBean aliossFileName, Function1<? super String, Unit> onSuccess, Function1<? super Throwable, Unit> onError) {
      super();
      this.aliossFileName = aliossFileName;
      this.onSuccess = (Function1<String, Unit>)onSuccess;
      this.onError = (Function1<Throwable, Unit>)onError;
   }

   @Override
   public final void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
      Throwable cause;
      if (clientException != null) {
         cause = clientException.getCause();
         if (cause == null) {
            cause = clientException;
         }

         this.onError.invoke(cause);
      }

      if (serviceException != null) {
         cause = serviceException.getCause();
         if (cause == null) {
            cause = serviceException;
         }

         this.onError.invoke(cause);
      }

   }

   @Override
   public final void onSuccess(OSSRequest request, OSSResult result) {
      StringBuilder urlBuilder = new StringBuilder();
      // The domain is followed directly by the object key with no separator, so domain "d/" and
      // key "a.jpg" give "d/a.jpg".
      urlBuilder.append(this.aliossFileName.getDomain());
      urlBuilder.append(this.aliossFileName.getObjectKey());
      String url = urlBuilder.toString();
      this.onSuccess.invoke(url);
   }
}
