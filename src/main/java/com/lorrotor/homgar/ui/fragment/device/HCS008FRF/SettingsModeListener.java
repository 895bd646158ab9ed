/*
 * Confirm handler of a hint dialog on the HCS008FRF settings screen that sends a set-device-mode
 * request for one sub-device. It shows the presenter's loading view and builds a JSON body from
 * the deviceName and productKey that Business holds for the fragment's mid. The body also carries
 * the mid, port 1, the fragment's address and mode 0, and is posted through the presenter's
 * client. The call is bound to the view's lifecycle, with ControlResponseHandler taking the
 * response and PresenterRequestConsumer the error. The dialog is not dismissed here.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS008FRF;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.base.BaseView;
import app.dispatch2.PresenterRequestConsumer;
import app.helpers.AppUtils;
import app.device.ControlResponseHandler;
import app.device.SubDeviceParamPresenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class SettingsModeListener extends Lambda implements Function1 {
    public final HCS008FRFSettingsFragment fragment;

    @Override
    public final Object invoke(Object arg) {
        // JSONObject.put declares the checked JSONException, so the body sits in a try and any
        // throwable is passed on unchanged through rethrow.
        try {
            Intrinsics.checkNotNullParameter((HintDialog) arg, "it");
            SubDeviceParamPresenter settingsPresenter = (SubDeviceParamPresenter) this.fragment.getPresenter();
            HCS008FRFSettingsFragment settingsFragment = this.fragment;
            String mid = settingsFragment.mid;
            MainDevice device = settingsFragment.mainDevice;
            if (device != null) {
                device.getIotId();
            }
            int address = this.fragment.address;
            // A null mid in the fragment throws here, before loading is shown or anything is sent.
            Intrinsics.checkNotNullParameter(mid, "MID");
            BaseView loadingView = settingsPresenter.view;
            if (loadingView != null) {
                loadingView.showLoading();
            }

            MainDevice mainDevice = Business.INSTANCE.getMainDevice(mid);
            JSONObject jsonObject = new JSONObject();
            // If Business has no main device for this mid, deviceName and productKey are put as
            // null. JSONObject.put with a null value removes the key, so the body then lacks both
            // fields.
            jsonObject.put("deviceName", mainDevice != null ? mainDevice.getDeviceName() : null);
            jsonObject.put("productKey", mainDevice != null ? mainDevice.getProductKey() : null);
            jsonObject.put("mid", mid);
            jsonObject.put("port", 1);
            jsonObject.put("addr", address);
            jsonObject.put("mode", 0);
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable observable = BaseObservableKt.configuration(settingsPresenter.client.setDeviceMode(body));
            BaseView lifecycleView = settingsPresenter.view;
            Intrinsics.checkNotNull(lifecycleView);
            ((ObservableSubscribeProxy) observable.as(lifecycleView.bindLifecycle()))
                    .subscribe(new ControlResponseHandler(settingsPresenter, address, mid),
                            new PresenterRequestConsumer(settingsPresenter, 18));
            return Unit.INSTANCE;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public SettingsModeListener(HCS008FRFSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
