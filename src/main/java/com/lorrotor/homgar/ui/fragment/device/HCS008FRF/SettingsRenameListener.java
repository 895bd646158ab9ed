/*
 * Confirm handler of the rename dialog on the HCS008FRF settings screen, taking the dialog and the
 * typed name. A rejected name only shows the stored message and does not dismiss the dialog.
 * Otherwise it shows the presenter's loading view and posts a JSON body with the sub-device's sid,
 * mid and new name through setSubDevice. The call is bound to the view's lifecycle, with
 * DeviceCallback for the response and ErrorHandler for errors.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS008FRF;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.handler.ErrorHandler;
import app.base.BaseView;
import app.helpers.AppUtils;
import app.dialog.MiscUtils;
import app.device.SubDeviceParamPresenter;
import app.device.DeviceCallback;
import app.text.ToastUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class SettingsRenameListener extends Lambda implements Function2 {
    /**
     * Text shown as a short toast when the typed name is rejected.
     */
    public final String message;
    public final HCS008FRFSettingsFragment fragment;
    public final SubDevice device;

    @Override
    public final Object invoke(Object dialogArg, Object valueArg) {
        // JSONObject.put declares the checked JSONException, hence the try, and any throwable
        // leaves unchanged.
        try {
            EditDialog dialog = (EditDialog) dialogArg;
            String subDeviceName = (String) valueArg;

            if (MiscUtils.getTrimmedTextLength(dialog, "dialog", subDeviceName, "value", subDeviceName) == 0) {
                // An empty name is rejected with a hint
                ToastUtil.showShortToast(this.message);
            } else {
                SubDeviceParamPresenter settingsPresenter = (SubDeviceParamPresenter) this.fragment.getPresenter();
                Home home = Business.INSTANCE.getMHome();
                if (home != null) {
                    home.getHid();
                }
                MainDevice mainDevice = this.fragment.mainDevice;
                if (mainDevice != null) {
                    mainDevice.getIotId();
                }
                SubDevice subDevice = this.device;
                // The captured device must be non-null; a null device throws before loading is
                // shown.
                Intrinsics.checkNotNullParameter(subDevice, "device");
                BaseView loadingView = settingsPresenter.view;
                if (loadingView != null) {
                    loadingView.showLoading();
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sid", subDevice.getSid());
                // Both sid and mid come from the sub-device itself, not from the fragment's main
                // device.
                jsonObject.put("mid", subDevice.getMid());
                jsonObject.put("name", subDeviceName);
                RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                        MediaType.Companion.parse("application/json; charset=utf-8"));
                Observable observable = BaseObservableKt.configuration(settingsPresenter.client.setSubDevice(body));
                BaseView lifecycleView = settingsPresenter.view;
                // The view must still exist, or checkNotNull throws. The sub-device and the new
                // name are then also handed to DeviceCallback for the reply.
                Intrinsics.checkNotNull(lifecycleView);
                ((ObservableSubscribeProxy) observable.as(lifecycleView.bindLifecycle()))
                        .subscribe(new DeviceCallback(settingsPresenter, subDevice, subDeviceName, 3),
                                new ErrorHandler(settingsPresenter, 18));
                // The dialog closes as soon as the request is subscribed, before any reply
                // arrives.
                dialog.dismiss();
            }
            return Unit.INSTANCE;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public SettingsRenameListener(String message, HCS008FRFSettingsFragment fragment, SubDevice device) {
        super(2);
        this.message = message;
        this.fragment = fragment;
        this.device = device;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
