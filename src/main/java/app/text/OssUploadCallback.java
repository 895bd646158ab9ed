package app.text;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.AliTokenBean;
import com.lorrotor.homgar.bean.AliossFileNameBean;
import com.lorrotor.homgar.utils.AliOssUtils$uploadFile$1$type$1;
import com.google.gson.Gson;

import presenter.BaseView;

import java.lang.reflect.Type;

public final class OssUploadCallback extends qi.j_2 implements pi.l_2 {
	public OssUploadCallback(Gson gson, String region, pi.l_2<? super String, fi.m_2> onSuccess, pi.l_2<? super Throwable, fi.m_2> onError, BaseView api) {
		super(1);
		this.gson = gson;
		this.region = region;
		this.onSuccess = (pi.l_2<String, fi.m_2>) onSuccess;
		this.onError = (pi.l_2<Throwable, fi.m_2>) onError;
		this.api = api;
	}

	@Override
	public final Object invoke(Object o) {
		AliossFileNameBean aliossFileName = (AliossFileNameBean) o;
		qi.i_2.f(aliossFileName, "aliossFileName");
		qi.y_2<AliTokenBean> aliTokenInfo = new qi.y_2<>();
		OssUploadHelper ossUploadHelper = OssUploadHelper.instance;

		// The cached token is stored under a key per share area, so each area keeps its own token.
		PreferenceDelegate aliTokenPrefs = new PreferenceDelegate<>(Business.INSTANCE.getSHARE_AREA() + "_ali_token", "");
		wi.j_2<Object>[] delegateRefs = OssUploadCallback.propertyRefs;

		// Reuse the cached token only while it has not expired
		if (((String) aliTokenPrefs.getValue(delegateRefs[0])).length() > 0) {
			Type type = (new AliOssUtils$uploadFile$1$type$1()).getType();
			AliTokenBean token = gson.fromJson((String) aliTokenPrefs.getValue(delegateRefs[0]), type);
			// Shifts local time by the server offset, given in seconds. With a difference of 30,
			// 30,000 ms are added before comparing against the expiry.
			long timeNow = System.currentTimeMillis() + (long) (Business.INSTANCE.getApiTimeDiff() * 1000);
			// A token at or past its expiry leaves aliTokenInfo empty, which forces a new fetch
			// below.
			if (timeNow < token.getExpiration()) {
				aliTokenInfo.a = token;
			}
		}
		AliTokenBean it = (AliTokenBean) aliTokenInfo.a;
		fi.m_2 result;
		if (it != null) {
			OssUploadHelper.putObject(OssUploadHelper.instance, OssUploadHelper.createOssClient(OssUploadHelper.instance, it), aliossFileName, region, onSuccess, onError);
			result = fi.m_2.a;
		} else {
			result = null;
		}
		// Without a usable token a new one is fetched. The callback receives the holder and the
		// preference along with the upload arguments.
		if (result == null) {
			OssUploadHelper.fetchAliyunToken(OssUploadHelper.instance, api.getRequestScope(), new TokenFetchedCallback(aliTokenInfo, gson, ossUploadHelper, aliossFileName, region, onSuccess, onError, aliTokenPrefs), new TokenErrorCallback(onError));
		}
		return fi.m_2.a;
	}

	public final String region;
	public final BaseView api;
	public final Gson gson;
	public final pi.l_2<Throwable, fi.m_2> onError;
	public final pi.l_2<String, fi.m_2> onSuccess;
	/**
	 * Index 0 is the property passed to the ali token preference delegate.
	 */
	public static final wi.j_2<Object>[] propertyRefs;

	// Reference for the local aliTokenInfo preference delegate
	static {
		wi.j_2[] refs = new wi.j_2[1];
		qi.l_2 property = new qi.l_2(OssUploadHelper.class, "aliTokenInfo", "<v#0>", 0);
		refs[0] = property;
		propertyRefs = refs;
	}
}
