/*
 * Uploads one file when invoked with its AliossFileNameBean, reusing a token cached in preferences
 * while it is unexpired and fetching a new one otherwise. The cached-token upload and the token
 * fetch both go through OssUploadHelper, and the five constructor values are handed on to
 * whichever path runs. Results reach the caller only through $onSuccess and $onFailure; the return
 * value is always Unit.INSTANCE.
 */
package app.text;

import com.google.gson.reflect.TypeToken;

import androidx.lifecycle.Lifecycle;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.AliTokenBean;
import com.lorrotor.homgar.bean.AliossFileNameBean;
import com.lorrotor.homgar.base.BaseRnActivity;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.reflect.KProperty;

public final class AliUploadHandler extends Lambda implements Function1 {
    /**
     * Property reference passed to the preference delegate's getValue; only slot 0 is used.
     */
    public static final KProperty<Object>[] PROPERTIES = new KProperty[]{new MutablePropertyReference0Impl(OssUploadHelper.class, "aliTokenInfo", "<v#1>", 0)};
    public final Gson $gson;
    public final String $tokenKey;
    public final Function1<String, Unit> $onSuccess;
    public final Function1<Throwable, Unit> $onFailure;
    public final BaseRnActivity $context;

    public AliUploadHandler(Gson $gson2, String $tokenKey2, Function1<String, Unit> $onSuccess2, Function1<Throwable, Unit> $onFailure2, BaseRnActivity $context2) {
        super(1);
        this.$gson = $gson2;
        this.$tokenKey = $tokenKey2;
        this.$onSuccess = $onSuccess2;
        this.$onFailure = $onFailure2;
        this.$context = $context2;
    }

    /**
     * Uploads with the cached token while it has not expired, otherwise fetches a new token first.
     */
    @Override
    public final Object invoke(Object o) {
        AliossFileNameBean aliossFileName = (AliossFileNameBean) o;
        // Mutable holder, also handed to UploadTokenCallback on the fetch path; it stays empty
        // unless the cached token is still valid.
        ObjectRef tokenBean = new ObjectRef<>();
        // An empty preference value means there is no cached token; the key is built from the
        // current share area, so each area has its own entry.
        PreferenceDelegate aliTokenInfo$delegate = new PreferenceDelegate<>(Business.INSTANCE.getSHARE_AREA() + "_ali_token", "");
        if (((String) aliTokenInfo$delegate.getValue(PROPERTIES[0])).length() > 0) {
            Type type = new TypeToken<AliTokenBean>() { }.getType();
            AliTokenBean cachedTokenBean = (AliTokenBean) this.$gson.fromJson((String) aliTokenInfo$delegate.getValue(PROPERTIES[0]), type);
            long currentTimeMillis = System.currentTimeMillis();
            // getApiTimeDiff is multiplied by 1000 before it is added to the millisecond clock; an
            // expiration at or before that adjusted time leaves the holder empty.
            if (Business.INSTANCE.getApiTimeDiff() * 1000 + currentTimeMillis < cachedTokenBean.getExpiration()) {
                tokenBean.element = cachedTokenBean;
            }
        }
        AliTokenBean cachedTokenForUpload = (AliTokenBean) tokenBean.element;
        Unit unit = null;
        if (cachedTokenForUpload != null) {
            OssUploadHelper helper = OssUploadHelper.instance;
            OssUploadHelper.putObject(helper, OssUploadHelper.createOssClient(helper, cachedTokenForUpload), aliossFileName, this.$tokenKey, this.$onSuccess, this.$onFailure);
            unit = Unit.INSTANCE;
        }
        // unit stays null only when no valid cached token was found; the fetch is bound to the
        // activity's ON_DESTROY event, and its errors reach $onFailure through
        // ErrorCallbackAdapter.
        if (unit == null) {
            OssUploadHelper helper = OssUploadHelper.instance;
            OssUploadHelper.fetchAliyunToken(helper,
                    AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this.$context, Lifecycle.Event.ON_DESTROY)),
                    new UploadTokenCallback(tokenBean, this.$gson, helper, aliossFileName, this.$tokenKey, this.$onSuccess, this.$onFailure, aliTokenInfo$delegate),
                    new ErrorCallbackAdapter(this.$onFailure));
        }
        return Unit.INSTANCE;
    }
}
