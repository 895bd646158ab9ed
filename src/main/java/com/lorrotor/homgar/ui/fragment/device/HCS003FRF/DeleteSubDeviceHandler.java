/*
 * Confirm callback that deletes a sub-device from the HCS003FRF settings screen. After dismissing
 * the dialog, it reads the home from Business and the main device and address from the fragment,
 * then shows loading on the SubDeviceUpdatePresenter's view. When Business knows the main device
 * and can build a request, the request is posted as JSON through the presenter's client, and the
 * result goes to app.device.DeleteSubDeviceHandler. Every other path ends by hiding loading, if a
 * view is attached.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS003FRF;

import android.app.Dialog;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.request.DeleteSubDeviceInfo;
import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.google.gson.Gson;

import app.device.SubDeviceUpdatePresenter;

import app.dispatch2.PresenterResponseHandler;

import kotlin.Unit;

import app.device.mvp.DeviceDeleteView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import kotlin.jvm.functions.Function1;

import app.base.BaseView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class DeleteSubDeviceHandler extends Lambda implements Function1 {
    public final HCS003FRFSettingsFragment fragment;

    /**
     * The order is fixed: dismiss, collect identifiers, show loading, then send. Loading is shown
     * before the main-device check, so each failure branch below has to hide it again.
     */
    @Override
    public final Object invoke(Object obj) {
        Dialog dialog = (HintDialog) obj;
        Intrinsics.checkNotNullParameter(dialog, "it");
        dialog.dismiss();
        BaseMvpFragment baseMvpFragment = this.fragment;
        int i = HCS003FRFSettingsFragment.ZERO_VALUE;
        SubDeviceUpdatePresenter subDeviceUpdatePresenter = (SubDeviceUpdatePresenter) baseMvpFragment.getPresenter();
        Business business = Business.INSTANCE;
        Home mHome = business.getMHome();
        String hid;
        // A missing home, main device, mid or iotId falls back to the empty string instead of
        // failing; with no current home, hid is "" and is still passed to the request builder.
        if (mHome == null || (hid = mHome.getHid()) == null) {
            hid = "";
        }
        MainDevice mainDevice = this.fragment.mainDevice;
        String mid;
        if (mainDevice == null || (mid = mainDevice.getMid()) == null) {
            mid = "";
        }
        MainDevice iotDevice = this.fragment.mainDevice;
        String iotId;
        if (iotDevice == null || (iotId = iotDevice.getIotId()) == null) {
            iotId = "";
        }
        // The address comes from the fragment's own addr field, not from a SubDevice object.
        int addr = this.fragment.addr;
        BaseView loadingView = (DeviceDeleteView) subDeviceUpdatePresenter.view;
        if (loadingView != null) {
            loadingView.showLoading();
        }
        // The lookup uses the possibly empty mid; if Business has no main device for it, nothing
        // is sent.
        if (business.getMainDevice(mid) != null) {
            DeleteSubDeviceInfo deleteRequest = business.getSubDeviceDeleteSubRequest(hid, mid, iotId, addr, 0);
            if (deleteRequest != null) {
                // Only deleteRequest.getRequest() is serialized by Gson, and the resulting JSON is
                // sent as a UTF-8 application/json body.
                String json = new Gson().toJson(deleteRequest.getRequest());
                RequestBody body = RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"), json.toString());
                Observable observable = BaseObservableKt.configuration(subDeviceUpdatePresenter.client.deleteSubDevice(body));
                BaseView lifecycleView = subDeviceUpdatePresenter.view;
                // checkNotNull throws if the presenter's view is null at this point, even though
                // the loading call above tolerated null.
                Intrinsics.checkNotNull(lifecycleView);
                // The subscription is bound to the view's lifecycle. The same mid, request, addr
                // and 0 go to app.device.DeleteSubDeviceHandler. A non-null result returns early with
                // loading still shown.
                if (((ObservableSubscribeProxy) observable.as(((DeviceDeleteView) lifecycleView).bindToLifecycle())).subscribe(new app.device.DeleteSubDeviceHandler(subDeviceUpdatePresenter, mid, deleteRequest, addr, 0), new PresenterResponseHandler(subDeviceUpdatePresenter, 17)) != null) {
                    return Unit.INSTANCE;
                }
            }
            // Reached when no request could be built or when the subscribe call returned null;
            // hiding loading keeps the spinner from staying on screen.
            BaseView resultView = subDeviceUpdatePresenter.view;
            DeviceDeleteView deleteView = (DeviceDeleteView) resultView;
            if (resultView != null) {
                deleteView.hideLoading();
                Unit unit = Unit.INSTANCE;
            }
        } else {
            // No main device is known for mid, so the loading shown above is hidden and no request
            // is made.
            BaseView resultView = subDeviceUpdatePresenter.view;
            DeviceDeleteView deleteView = (DeviceDeleteView) resultView;
            if (resultView != null) {
                deleteView.hideLoading();
            }
        }
        return Unit.INSTANCE;
    }

    public DeleteSubDeviceHandler(HCS003FRFSettingsFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
