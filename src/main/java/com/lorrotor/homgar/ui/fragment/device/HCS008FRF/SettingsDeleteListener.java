/*
 * Confirm handler of the delete hint dialog on the HCS008FRF settings screen. It dismisses the
 * dialog, shows the presenter's loading view and posts a JSON delete request built from the hid,
 * the fragment's mid, the iotId and the address through the presenter's client. The call is bound
 * to the view's lifecycle, with DeviceUpdateConsumer taking the response and DispatchingCallback
 * the error. When the mid is unknown or no request is built, loading is hidden again at once.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS008FRF;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.request.DeleteSubDeviceInfo;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.google.gson.Gson;

import app.base.BaseView;
import app.dispatch2.DispatchingCallback;
import app.device.DeviceUpdateConsumer;
import app.device.SubDeviceParamPresenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class SettingsDeleteListener extends Lambda implements Function1 {
    public final HCS008FRFSettingsFragment fragment;

    @Override
    public final Object invoke(Object arg) {
        HintDialog dialog = (HintDialog) arg;
        Intrinsics.checkNotNullParameter(dialog, "it");

        dialog.dismiss();
        SubDeviceParamPresenter settingsPresenter = (SubDeviceParamPresenter) this.fragment.getPresenter();
        Business business = Business.INSTANCE;
        Home home = business.getMHome();
        String hid;
        if (home == null || (hid = home.getHid()) == null) {
            hid = "";
        }

        HCS008FRFSettingsFragment settingsFragment = this.fragment;
        String mid = settingsFragment.mid;
        MainDevice mainDevice = settingsFragment.mainDevice;
        String iotId;
        // Both hid and iotId fall back to empty strings, so the request builder never gets null
        // for them.
        if (mainDevice == null || (iotId = mainDevice.getIotId()) == null) {
            iotId = "";
        }
        int address = this.fragment.address;
        // A null mid in the fragment throws here, before loading is shown.
        Intrinsics.checkNotNullParameter(mid, "MID");
        BaseView loadingView = settingsPresenter.view;
        if (loadingView != null) {
            loadingView.showLoading();
        }

        // Only a mid known to Business leads to a request; otherwise nothing is sent.
        if (business.getMainDevice(mid) != null) {
            // The same address and trailing 0 go to DeviceUpdateConsumer below, which also
            // receives this request object.
            DeleteSubDeviceInfo request = business.getSubDeviceDeleteSubRequest(hid, mid, iotId, address, 0);
            if (request != null) {
                // Only the inner getRequest() payload is serialised by Gson and sent as a UTF-8
                // JSON body.
                String json = new Gson().toJson(request.getRequest());
                RequestBody body = RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"),
                        json.toString());
                Observable observable = BaseObservableKt.configuration(settingsPresenter.client.deleteSubDevice(body));
                BaseView lifecycleView = settingsPresenter.view;
                // The view must still exist here; checkNotNull throws if it is null.
                Intrinsics.checkNotNull(lifecycleView);
                // Once subscribed, the method returns with loading still shown, and the response
                // and error callbacks are left to end it.
                if (((ObservableSubscribeProxy) observable.as(lifecycleView.bindLifecycle()))
                        .subscribe(new DeviceUpdateConsumer(settingsPresenter, mid, request, address, 0),
                                new DispatchingCallback(settingsPresenter, 23)) != null) {
                    return Unit.INSTANCE;
                }
            }
            // The request could not be sent, so the loading state ends here
            BaseView hideView = settingsPresenter.view;
            if (hideView != null) {
                hideView.hideLoading();
                Unit unit = Unit.INSTANCE;
            }
        } else {
            BaseView hideView = settingsPresenter.view;
            if (hideView != null) {
                hideView.hideLoading();
            }
        }
        return Unit.INSTANCE;
    }

    public SettingsDeleteListener(HCS008FRFSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
}
