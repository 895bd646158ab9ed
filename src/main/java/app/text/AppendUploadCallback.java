/*
 * Receives the result of an asynchronous object-storage append and reports it through two Kotlin
 * functions. On success it can record the file name and the next append offset in the shared
 * Business state, which OssUploadHelper.appendObject reads to decide whether the next upload of
 * the same file resumes from that offset. It then passes the object's address, built from the
 * domain and object key, to the success function. On failure it forwards a single Throwable to the
 * error function.
 */
package app.text;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.AppendObjectRequest;
import com.alibaba.sdk.android.oss.model.AppendObjectResult;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.AliossFileNameBean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class AppendUploadCallback implements OSSCompletedCallback<AppendObjectRequest, AppendObjectResult> {
    /**
     * When true, a successful append stores fileName and the returned next position in Business;
     * when false, the Business state is left as it was.
     */
    public final boolean updateBusiness;
    public final String fileName;
    public final AliossFileNameBean fileNameBean;
    public final Function1<Throwable, Unit> onErrorCallback;
    public final Function1<String, Unit> onSuccessCallback;

    @SuppressWarnings("unchecked")
    public AppendUploadCallback(boolean updateBusiness, String fileName, AliossFileNameBean fileNameBean, Function1<? super String, Unit> onSuccessCallback, Function1<? super Throwable, Unit> onErrorCallback) {
        this.updateBusiness = updateBusiness;
        this.fileName = fileName;
        this.fileNameBean = fileNameBean;
        this.onSuccessCallback = (Function1<String, Unit>) onSuccessCallback;
        this.onErrorCallback = (Function1<Throwable, Unit>) onErrorCallback;
    }

    @Override // com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
    public void onFailure(AppendObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
        // The cause of a client exception takes priority, then the service exception, then the
        // client exception itself. If both exceptions are null, the error function is not called
        // at all.
        Function1<Throwable, Unit> clientErrorCallback = this.onErrorCallback;
        Throwable cause = clientExcepion != null ? clientExcepion.getCause() : null;
        if (cause != null) {
            clientErrorCallback.invoke(cause);
        } else {
            Function1<Throwable, Unit> serviceErrorCallback = this.onErrorCallback;
            Throwable serviceCause = serviceException != null ? serviceException : clientExcepion;
            if (serviceCause != null) {
                serviceErrorCallback.invoke(serviceCause);
            }
        }
    }

    @Override // com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
    public void onSuccess(AppendObjectRequest request, AppendObjectResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // This is stored before the success function runs, so code started from that function
        // already sees the new offset.
        if (this.updateBusiness) {
            Business business = Business.INSTANCE;
            business.setFileName(this.fileName);
            business.setNextPosition(result.getNextPosition());
        }
        // The two parts are joined with no separator, so domain "D/" and key "k.txt" give
        // "D/k.txt". The domain must therefore already end where the key begins.
        String fileNameURL = this.fileNameBean.getDomain() + this.fileNameBean.getObjectKey();
        this.onSuccessCallback.invoke(fileNameURL);
    }
}
