/*
 * Callback run when a fresh upload token arrives. It stores the token in the shared ObjectRef and
 * caches it as JSON through the preference delegate. It then builds an OSS client from the token
 * and starts putting the named object under the given key, handing the outcome to the success and
 * failure functions. The ObjectRef is shared with the code that created this callback, so reads
 * there see the new token after this runs.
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
import kotlin.jvm.internal.Ref;

public final class UploadTokenCallback extends Lambda implements Function1 {
    public final Ref.ObjectRef<AliTokenBean> $tokenRef;
    public final Gson $gson;
    public final OssUploadHelper this$0;
    public final AliossFileNameBean $fileName;
    public final String $objectKey;
    public final Function1<String, Unit> $onSuccess;
    public final Function1<Throwable, Unit> $onFail;
    public final PreferenceDelegate<String> $tokenCache$delegate;

    public UploadTokenCallback(Ref.ObjectRef<AliTokenBean> $tokenRef, Gson $gson2, OssUploadHelper $receiver, AliossFileNameBean $fileName, String $objectKey, Function1<? super String, Unit> $onSuccess, Function1<? super Throwable, Unit> $onFail, PreferenceDelegate<String> $tokenCache$delegate2) {
        super(1);
        this.$tokenRef = $tokenRef;
        this.$gson = $gson2;
        this.this$0 = $receiver;
        this.$fileName = $fileName;
        this.$objectKey = $objectKey;
        this.$onSuccess = (Function1<String, Unit>) $onSuccess;
        this.$onFail = (Function1<Throwable, Unit>) $onFail;
        this.$tokenCache$delegate = $tokenCache$delegate2;
    }

    @Override
    public final Object invoke(Object obj) {
        AliTokenBean aliTokenBean = (AliTokenBean) obj;
        Intrinsics.checkNotNullParameter(aliTokenBean, "aliTokenBeanResult");
        // The token is placed in the shared ref before the upload starts.
        $tokenRef.element = aliTokenBean;
        PreferenceDelegate<String> access$getTokenCache$p = $tokenCache$delegate;
        String json = $gson.toJson(aliTokenBean);
        Intrinsics.checkNotNullExpressionValue(json, "gson.toJson(aliTokenBeanResult)");
        // The delegate needs propertyRefs[0] as its property handle for setValue. The cached
        // string is the Gson JSON of the whole token bean.
        access$getTokenCache$p.setValue(OssUploadCallback.propertyRefs[0], json);
        // The client is built from the token just received, not from the cached JSON.
        OSSClient oss = OssUploadHelper.createOssClient(this.this$0, aliTokenBean);
        OssUploadHelper.putObject(this.this$0, oss, $fileName, $objectKey, $onSuccess, $onFail);
        return Unit.INSTANCE;
    }
}
