/*
 * Uploads the given OSS file name using an access token. It first tries a token cached as JSON in
 * a per-area preference and fetches a new one only if that token is missing or expired. With a
 * usable token it builds an OSS client and calls putObject directly. Otherwise fetchAliyunToken
 * runs under the view's lifecycle binding: UploadTokenCallback receives the shared token holder,
 * the preference and the upload arguments, and errors are routed to onError.
 */
package app.text;

import com.google.gson.reflect.TypeToken;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.AliTokenBean;
import com.lorrotor.homgar.bean.AliossFileNameBean;
import com.google.gson.Gson;

import app.base.BaseView;

import java.lang.reflect.Type;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.reflect.KProperty;

public final class OssUploadCallback extends Lambda implements Function1 {
	public OssUploadCallback(Gson gson, String region, Function1<? super String, Unit> onSuccess, Function1<? super Throwable, Unit> onError, BaseView api) {
		super(1);
		this.gson = gson;
		this.region = region;
		this.onSuccess = (Function1<String, Unit>) onSuccess;
		this.onError = (Function1<Throwable, Unit>) onError;
		this.api = api;
	}

	@Override
	public final Object invoke(Object o) {
		AliossFileNameBean aliossFileName = (AliossFileNameBean) o;
		Intrinsics.checkNotNullParameter(aliossFileName, "aliossFileName");
		ObjectRef<AliTokenBean> aliTokenInfo = new ObjectRef<>();
		OssUploadHelper ossUploadHelper = OssUploadHelper.instance;

		// The key joins the share area with a fixed suffix, so each area keeps its own cached
		// token.
		PreferenceDelegate aliTokenPrefs = new PreferenceDelegate<>(Business.INSTANCE.getSHARE_AREA() + "_ali_token", "");
		KProperty<Object>[] delegateRefs = OssUploadCallback.propertyRefs;

		// Reuse the cached token only while it has not expired
		if (((String) aliTokenPrefs.getValue(delegateRefs[0])).length() > 0) {
			Type type = new TypeToken<AliTokenBean>() { }.getType();
			AliTokenBean token = gson.fromJson((String) aliTokenPrefs.getValue(delegateRefs[0]), type);
			// Local time is shifted by the server time difference multiplied by 1000 before it is
			// compared with expiration; for example, a difference of 2 adds 2000 ms.
			long timeNow = System.currentTimeMillis() + (long) (Business.INSTANCE.getApiTimeDiff() * 1000);
			if (timeNow < token.getExpiration()) {
				aliTokenInfo.element = token;
			}
		}
		AliTokenBean it = (AliTokenBean) aliTokenInfo.element;
		Unit result;
		if (it != null) {
			OssUploadHelper.putObject(OssUploadHelper.instance, OssUploadHelper.createOssClient(OssUploadHelper.instance, it), aliossFileName, region, onSuccess, onError);
			result = Unit.INSTANCE;
		} else {
			// null marks the path with no valid token, which triggers the fetch below.
			result = null;
		}
		if (result == null) {
			OssUploadHelper.fetchAliyunToken(OssUploadHelper.instance, api.bindLifecycle(), new UploadTokenCallback(aliTokenInfo, gson, ossUploadHelper, aliossFileName, region, onSuccess, onError, aliTokenPrefs), new ErrorCallbackAdapter(onError));
		}
		return Unit.INSTANCE;
	}

	public final String region;
	public final BaseView api;
	public final Gson gson;
	public final Function1<Throwable, Unit> onError;
	public final Function1<String, Unit> onSuccess;
	public static final KProperty<Object>[] propertyRefs;

	// Reference for the local aliTokenInfo preference delegate
	static {
		KProperty[] refs = new KProperty[1];
		MutablePropertyReference0Impl property = new MutablePropertyReference0Impl(OssUploadHelper.class, "aliTokenInfo", "<v#0>", 0);
		refs[0] = property;
		propertyRefs = refs;
	}
}
