/*
 * Asks the server to move a BLE sub device's connection to another main device. The body carries
 * the sub device's addr and mid plus targetMid, and is posted through the client built from the
 * token in the constructor. The response goes to a success and an error handler, both given the
 * same sub device and both bound to the view's lifecycle.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.SubDevice;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.device.mvp.SubDeviceView;
import app.dispatch2.SuccessConsumer;
import app.dispatch2.TaskDispatcher;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import kotlin.jvm.internal.Intrinsics;

public final class BleConnectionPresenter extends BasePresenter<SubDeviceView> {
    public final HomgarClient client;

    public final void changeBleConnection(SubDevice subDevice, String targetMid) {
        try {
            // Only subDevice is null-checked; targetMid goes into the body as given.
            Intrinsics.checkNotNullParameter(subDevice, "subDevice");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("addr", subDevice.getAddr());
            jsonObject.put("mid", subDevice.getMid());
            jsonObject.put("targetMid", targetMid);
            RequestBody.Companion companion = RequestBody.Companion;
            String json = jsonObject.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
            Observable rxTransformObservable = BaseObservableKt.configuration(this.client.changeBleDeviceConn(companion.create(json, MediaType.Companion.parse("application/json; charset=utf-8"))));
            SubDeviceView subDeviceView = this.view;
            // The view must be attached when the call starts; otherwise this throws and nothing is
            // sent.
            Intrinsics.checkNotNull(subDeviceView);
            ((ObservableSubscribeProxy) rxTransformObservable.as(subDeviceView.bindLifecycle())).subscribe(new SuccessConsumer(this, 9, subDevice), new TaskDispatcher(this, 11, subDevice));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public BleConnectionPresenter() {
        String mToken = Business.INSTANCE.getMToken();
        this.client = ServiceGenerator.INSTANCE.createHomgarService(mToken);
    }
}
