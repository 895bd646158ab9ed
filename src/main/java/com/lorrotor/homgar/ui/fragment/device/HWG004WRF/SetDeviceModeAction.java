/*
 * Sends a setDeviceMode request for the gateway shown in HWG004WRFSettingsFragment, using fixed
 * addr, port, mode and param values. invoke ignores its argument and does nothing when the
 * fragment has no mainDevice. Otherwise it shows loading and fills deviceName and productKey from
 * the device that Business holds for the fragment's mid. It subscribes through the presenter with
 * lifecycle binding and stores the subscription in the fragment's disposable field.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.bean.MainDevice;

import app.device.ErrorCallback;
import app.device.DeviceSettingsErrorConsumer;
import app.device.UpgradePresenter;
import app.device.mvp.DeviceSettingsView;
import app.helpers.AppUtils;
import app.base.BaseView;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import kotlin.jvm.internal.Lambda;

public final class SetDeviceModeAction extends Lambda implements Function1 {
    public final HWG004WRFSettingsFragment fragment;

    public SetDeviceModeAction(HWG004WRFSettingsFragment hWG004WRFSettingsFragment) {
        super(1);
        this.fragment = hWG004WRFSettingsFragment;
    }

    @Override
    public Object invoke(Object obj) {
        try {
            HWG004WRFSettingsFragment hWG004WRFSettingsFragment = this.fragment;
            MainDevice device = hWG004WRFSettingsFragment.mainDevice;
            // A null mainDevice ends the call with no loading state and no request.
            if (device != null) {
                UpgradePresenter presenter = hWG004WRFSettingsFragment.getPresenter();
                // The mid comes from the fragment, not from mainDevice, and the lookup below uses
                // it to fetch a separately held MainDevice.
                String mid = hWG004WRFSettingsFragment.mid;
                String iotId = device.getIotId();
                DeviceSettingsView deviceSettingsView = (DeviceSettingsView) presenter.view;
                if (deviceSettingsView != null) {
                    deviceSettingsView.showLoading();
                }
                MainDevice mainDevice = Business.INSTANCE.getMainDevice(mid);
                JSONObject jSONObject = new JSONObject();
                // If Business has no device for mid, null is put here; org.json drops a key whose
                // value is null, so the body then has no deviceName and no productKey keys.
                jSONObject.put("deviceName", mainDevice != null ? mainDevice.getDeviceName() : null);
                jSONObject.put("productKey", mainDevice != null ? mainDevice.getProductKey() : null);
                jSONObject.put("mid", mid);
                // Fixed fields: for mid "abc" and a known device the body is
                // {"deviceName":…,"productKey":…,"mid":"abc","addr":0,"port":1,"mode":0,"param":""}.
                jSONObject.put("addr", 0);
                jSONObject.put("port", 1);
                jSONObject.put("mode", 0);
                jSONObject.put("param", "");
                RequestBody createJsonBody = AppUtils.createJsonBody(jSONObject, "jsonObject.toString()", RequestBody.Companion, MediaType.Companion.parse("application/json; charset=utf-8"));
                Observable configuration = BaseObservableKt.configuration(presenter.getClient().setDeviceMode(createJsonBody));
                BaseView view = presenter.view;
                hWG004WRFSettingsFragment.disposable = ((ObservableSubscribeProxy) configuration.as(((DeviceSettingsView) view).bindToLifecycle())).subscribe(new ErrorCallback(presenter, 1), new DeviceSettingsErrorConsumer(presenter, 1));
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
