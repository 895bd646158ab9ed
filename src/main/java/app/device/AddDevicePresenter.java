/*
 * Presenter that sends device-adding and product-lookup requests through the Homgar HTTP client
 * and passes the replies to callback objects. Each method shows loading on the view if one is
 * attached. It then builds a client with the current token and a request, and wraps the call with
 * BaseObservableKt.configuration. Finally it subscribes through the view's bindLifecycle() with
 * one success handler and one error handler. A view must be attached when subscribing, or
 * Intrinsics.checkNotNull throws. sneakyThrow lets checked exceptions from building JSON leave the
 * methods unwrapped.
 */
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
import com.uber.autodispose.ObservableSubscribeProxy;

public final class AddDevicePresenter extends BasePresenter<RealDeviceView> {
    public final EventQuery eventQuery = new EventQuery(2);

    /**
     * Posts content, isScan, the optional modelCodes and the current language to scanDeviceCode.
     * It returns the Disposable so the caller can cancel the request. For example, content "abc",
     * isScan true and modelCodes {3, 5} give a body holding "content":"abc", "isScan":true,
     * "modelCodes":[3,5] and "lang".
     */
    public final Disposable scanDevice(String content, boolean isScan, int[] modelCodes) {
        try {
            // A null content throws here, before any loading is shown.
            Intrinsics.checkNotNullParameter(content, "content");
            RealDeviceView realDeviceView = this.view;
            if (realDeviceView != null) {
                realDeviceView.showLoading();
            }
            // A new client is built on every call, so a token change takes effect on the next
            // request.
            HomgarClient createHomgarService = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("content", content);
            jSONObject.put("isScan", isScan);
            // modelCodes is sent only when the array is non-null and non-empty. A null or empty array
            // omits the key rather than sending an empty list.
            boolean noModelCodes = true;
            if (modelCodes != null && modelCodes.length != 0) {
                noModelCodes = false;
            }
            if (!noModelCodes) {
                JSONArray jSONArray = new JSONArray();
                Intrinsics.checkNotNullParameter(modelCodes, "array");
                for (int modelCode : modelCodes) {
                    jSONArray.put(modelCode);
                }
                jSONObject.put("modelCodes", jSONArray);
            }
            jSONObject.put("lang", Business.INSTANCE.getLanguage());
            RequestBody.Companion companion = RequestBody.Companion;
            String json = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
            Observable observable = BaseObservableKt.configuration(createHomgarService.scanDeviceCode(companion.create(json, MediaType.Companion.parse("application/json; charset=utf-8"))));
            RealDeviceView boundView = this.view;
            Intrinsics.checkNotNull(boundView);
            // Through AutoDispose, the subscription is tied to the view's lifecycle instead of
            // living on its own.
            ObservableSubscribeProxy proxy = (ObservableSubscribeProxy) observable.as(boundView.bindLifecycle());
            // Successful replies go to the first handler and errors to the second.
            return proxy.subscribe(new SharedCallback(this, 0), new CallbackHandler(this, 1));
        } catch (Throwable throwable) {
            // Any checked exception, such as one from JSONObject.put, is rethrown as the same
            // object.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Posts {"code": code} to addDeviceByScancode. Unlike scanDevice, code is not null-checked and
     * the subscription is not returned, so the caller cannot dispose of it.
     */
    public final void addDeviceByCode(String code) {
        try {
            RealDeviceView realDeviceView = this.view;
            if (realDeviceView != null) {
                realDeviceView.showLoading();
            }
            HomgarClient createHomgarService = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("code", code);
            RequestBody.Companion companion = RequestBody.Companion;
            String json = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
            Observable observable = BaseObservableKt.configuration(createHomgarService.addDeviceByScancode(companion.create(json, MediaType.Companion.parse("application/json; charset=utf-8"))));
            RealDeviceView boundView = this.view;
            Intrinsics.checkNotNull(boundView);
            ObservableSubscribeProxy proxy = (ObservableSubscribeProxy) observable.as(boundView.bindLifecycle());
            proxy.subscribe(new TaggedCallbackAdapter(this, 3), new CallbackAdapter(this, 4));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Queries product distribution with the current language, an empty second argument and modelCode,
     * which may be null. Throws if no view is attached when subscribing.
     */
    public final void loadProductDistribution(Integer modelCode) {
        RealDeviceView realDeviceView = this.view;
        if (realDeviceView != null) {
            realDeviceView.showLoading();
        }
        ServiceGenerator serviceGenerator = ServiceGenerator.INSTANCE;
        Business business = Business.INSTANCE;
        HomgarClient createHomgarService = serviceGenerator.createHomgarService(business.getMToken());
        // This method builds no JSON, so it needs no try block around the call.
        Observable observable = BaseObservableKt.configuration(createHomgarService.productDistribution(business.getLanguage(), "", modelCode));
        RealDeviceView boundView = this.view;
        Intrinsics.checkNotNull(boundView);
        ((ObservableSubscribeProxy) observable.as(boundView.bindLifecycle())).subscribe(new RequestCallback(this, 26), new ResultHandler(this, 1));
    }

    // Rethrows checked exceptions (e.g. from JSONObject.put) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the original throwable is
        // thrown unchanged. The RuntimeException return type lets callers write "throw
        // sneakyThrow(...)" so the compiler sees that the branch ends.
        throw (T) thrown;
    }
}
