/*
 * Saves a display style for a main device on the server. A loading indicator is shown first. The
 * device's mid and the style string are serialized with Gson and posted through the client built
 * from the construction-time token. The success and error handlers are bound to the view's
 * lifecycle.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.MainDeviceStyle;
import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import app.device.callback.DeviceHomeDispatcher;
import app.device.mvp.DeviceStyleView;
import app.dispatch2.PresenterConsumer;
import app.text.Logger;
import app.ui2.DeviceUpdateHandler;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceStylePresenter extends BasePresenter<DeviceStyleView> {
    public final DeviceHomeDispatcher eventQuery;
    public final HomgarClient client;

    public DeviceStylePresenter() {
        this.eventQuery = new DeviceHomeDispatcher(6);
        String mToken = Business.INSTANCE.getMToken();
        this.client = ServiceGenerator.INSTANCE.createHomgarService(mToken);
    }

    public final void setDeviceStyle(String style, MainDevice mainDevice, String toFormalFileIds) {
        // Only style and toFormalFileIds are null-checked; mainDevice is dereferenced below
        // without a check.
        Intrinsics.checkNotNullParameter(style, "style");
        Intrinsics.checkNotNullParameter(toFormalFileIds, "toFormalFileIds");
        Logger.instance.getClass();
        Logger.logError(this.tag, "setDeviceStyle");
        DeviceStyleView deviceStyleView = this.view;
        if (deviceStyleView != null) {
            // Loading is shown only when a view is attached; the checkNotNull below still needs
            // one.
            deviceStyleView.showLoading();
        }
        MainDeviceStyle mainDeviceStyle = new MainDeviceStyle(mainDevice.getMid(), style);
        RequestBody.Companion companion = RequestBody.Companion;
        MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
        // The body is the Gson form of MainDeviceStyle, built from the device's mid and the given
        // style.
        String json = new Gson().toJson(mainDeviceStyle);
        Intrinsics.checkNotNullExpressionValue(json, "Gson().toJson(mainDeviceStyle)");
        Observable rxTransformObservable = BaseObservableKt.configuration(this.client.setDevice(companion.create(mediaType, json)));
        DeviceStyleView deviceStyleView2 = this.view;
        // The view must still be attached when the request starts, because the request chain is
        // bound to its lifecycle. DeviceUpdateHandler gets the device and style,
        // PresenterConsumer only the presenter.
        Intrinsics.checkNotNull(deviceStyleView2);
        ((ObservableSubscribeProxy) rxTransformObservable.as(deviceStyleView2.bindLifecycle())).subscribe(new DeviceUpdateHandler(this, mainDevice, style, 4), new PresenterConsumer(this, 17));
    }
}
