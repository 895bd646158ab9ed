package app.device;

import app.capture.EventQuery;
import app.dispatch2.RequestCallback;
import app.device.mvp.RealDeviceView;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONArray;
import org.json.JSONObject;
import app.base.BasePresenter;
import app.base.BaseView;
import com.uber.autodispose.ObservableSubscribeProxy;

public final class AddDevicePresenter extends BasePresenter<RealDeviceView> {
    public final EventQuery eventQuery = new EventQuery(2);

    /**
     * Shows loading, then posts content, isScan, optional modelCodes and lang as JSON to
     * scanDeviceCode. It returns the subscription so the caller can dispose of it.
     */
    public final Disposable scanDevice(String str, boolean z, int[] iArr) {
        try {
            Intrinsics.checkNotNullParameter(str, "content");
            RealDeviceView realDeviceView = (RealDeviceView) this.view;
            if (realDeviceView != null) {
                realDeviceView.showLoading();
            }
            HomgarClient createHomgarService = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("content", str);
            jSONObject.put("isScan", z);
            // modelCodes is sent only when iArr is non-null and non-empty. A null or empty array
            // omits the key rather than sending an empty list.
            boolean z2 = true;
            if (iArr != null && iArr.length != 0) {
                z2 = false;
            }
            if (!z2) {
                JSONArray jSONArray = new JSONArray();
                Intrinsics.checkNotNullParameter(iArr, "array");
                for (int modelCode : iArr) {
                    jSONArray.put(modelCode);
                }
                jSONObject.put("modelCodes", jSONArray);
            }
            jSONObject.put("lang", Business.INSTANCE.getLanguage());
            RequestBody.Companion companion = RequestBody.Companion;
            String jSONObject2 = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(jSONObject2, "jsonObject.toString()");
            Observable e = BaseObservableKt.configuration(createHomgarService.scanDeviceCode(companion.create(jSONObject2, MediaType.Companion.parse("application/json; charset=utf-8"))));
            BaseView baseView = this.view;
            // Unlike the null-tolerant check above, this throws if no view is attached when
            // subscribing.
            Intrinsics.checkNotNull(baseView);
            // Converting through bindLifecycle ties the subscription to the view's lifecycle.
            ObservableSubscribeProxy o = (ObservableSubscribeProxy) e.as(((RealDeviceView) baseView).bindLifecycle());
            SharedCallback callbackDispatcher2 = new SharedCallback(this, 0);
            CallbackHandler callbackHandler = new CallbackHandler(this, 1);
            return o.subscribe(callbackDispatcher2, callbackHandler);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Posts {"code": str} to addDeviceByScancode. Unlike scanDevice, str is not null-checked and
     * the subscription is not returned, so the caller cannot dispose of it.
     */
    public final void addDeviceByCode(String str) {
        try {
            RealDeviceView realDeviceView = (RealDeviceView) this.view;
            if (realDeviceView != null) {
                realDeviceView.showLoading();
            }
            HomgarClient createHomgarService = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("code", str);
            RequestBody.Companion companion = RequestBody.Companion;
            String jSONObject2 = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(jSONObject2, "jsonObject.toString()");
            Observable e = BaseObservableKt.configuration(createHomgarService.addDeviceByScancode(companion.create(jSONObject2, MediaType.Companion.parse("application/json; charset=utf-8"))));
            BaseView baseView = this.view;
            Intrinsics.checkNotNull(baseView);
            ObservableSubscribeProxy o = (ObservableSubscribeProxy) e.as(((RealDeviceView) baseView).bindLifecycle());
            TaggedCallbackAdapter taggedCallbackAdapter = new TaggedCallbackAdapter(this, 3);
            CallbackAdapter callbackAdapter = new CallbackAdapter(this, 4);
            o.subscribe(taggedCallbackAdapter, callbackAdapter);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Queries product distribution with the current language, an empty second argument and num,
     * which may be null. Throws if no view is attached when subscribing.
     */
    public final void loadProductDistribution(Integer num) {
        RealDeviceView realDeviceView = (RealDeviceView) this.view;
        if (realDeviceView != null) {
            realDeviceView.showLoading();
        }
        ServiceGenerator serviceGenerator = ServiceGenerator.INSTANCE;
        Business business = Business.INSTANCE;
        HomgarClient createHomgarService = serviceGenerator.createHomgarService(business.getMToken());
        String language = business.getLanguage();
        Observable e = BaseObservableKt.configuration(createHomgarService.productDistribution(language, "", num));
        BaseView baseView = this.view;
        Intrinsics.checkNotNull(baseView);
        ((ObservableSubscribeProxy) e.as(((RealDeviceView) baseView).bindLifecycle())).subscribe(new RequestCallback(this, 26), new ResultHandler(this, 1));
    }

    // Rethrows checked exceptions (e.g. from JSONObject.put) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
