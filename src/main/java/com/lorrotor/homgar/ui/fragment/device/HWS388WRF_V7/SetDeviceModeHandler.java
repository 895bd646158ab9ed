/*
 * Confirm callback that sends a fixed device-mode request for the fragment's main device. With no
 * main device it does nothing. Otherwise it shows loading and looks up the device by MID through
 * Business.getMainDevice for deviceName and productKey. It then posts addr 0, port 1, mode 0 and
 * an empty param through setDeviceMode. The lifecycle-bound subscription goes to
 * fragment.disposable, with ErrorHandlerCallback code 1 on success and ErrorHandler code 24 on
 * error.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import body.JsonBodies;
import app.handler.ErrorHandler;
import app.base.BaseView;
import app.device.ErrorHandlerCallback;
import app.device.BacklightPresenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class SetDeviceModeHandler extends Lambda implements Function1 {
    public final HWS388WRF_V7SettingsFragment fragment;
    public SetDeviceModeHandler(HWS388WRF_V7SettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
    @Override
    public final Object invoke(Object p1) {
        try {
            Intrinsics.checkNotNullParameter((HintDialog) p1, "<anonymous parameter 0>");
            HWS388WRF_V7SettingsFragment fragment = this.fragment;
            MainDevice mainDevice = fragment.mainDevice;
            // With a null main device this returns Unit without showing loading or sending
            // anything.
            if (mainDevice != null) {
                BacklightPresenter presenter = (BacklightPresenter) fragment.getPresenter();
                // The MID comes from getDeviceMid, not from mainDevice. MID and iotId must both be
                // non-null or the checks below throw.
                String MID = fragment.getDeviceMid();
                String iotId = mainDevice.getIotId();
                Intrinsics.checkNotNullParameter(MID, "MID");
                // iotId is checked but not sent in the body.
                Intrinsics.checkNotNullParameter(iotId, "iotId");
                BaseView subDeviceView = presenter.view;
                if (subDeviceView != null) {
                    subDeviceView.showLoading();
                }
                // The lookup may return null, and then deviceName and productKey are put as null.
                // org.json's put with a null value leaves the key out.
                MainDevice device = Business.INSTANCE.getMainDevice(MID);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("deviceName", device != null ? device.getDeviceName() : null);
                jsonObject.put("productKey", device != null ? device.getProductKey() : null);
                jsonObject.put("mid", MID);
                // addr, port, mode and param have the same fixed values on every call, whatever
                // the device.
                jsonObject.put("addr", 0);
                jsonObject.put("port", 1);
                jsonObject.put("mode", 0);
                jsonObject.put("param", "");
                RequestBody body = JsonBodies.toRequestBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                        MediaType.Companion.parse("application/json; charset=utf-8"));
                Observable observable = BaseObservableKt.configuration(presenter.client.setDeviceMode(body));
                BaseView view = presenter.view;
                Intrinsics.checkNotNull(view);
                // Storing the subscription replaces any Disposable already held in
                // fragment.disposable.
                fragment.disposable = ((ObservableSubscribeProxy) observable.as((view).bindToLifecycle()))
                        .subscribe(new ErrorHandlerCallback(presenter, 1), new ErrorHandler(presenter, 24));
            }
            return Unit.INSTANCE;
        } catch (Throwable throwable) {
            // Any Throwable, including a JSONException from put, leaves unchanged through rethrow.
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions (e.g. from JSONObject.put) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
