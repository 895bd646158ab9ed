/*
 * Deletes the sub-device shown in the settings fragment once the user confirms the hint dialog.
 * invoke collects the home id, the fragment's mid, the main device's iotId and addr, and shows the
 * presenter view's loading state. When Business knows the main device and can build a delete
 * request, it posts that request as JSON through the presenter's client. The call is bound to the
 * view's lifecycle, with success going to DeleteSubDeviceHandler and errors to
 * PresenterResponseHandler; in every other path the loading state is hidden again.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.request.DeleteSubDeviceInfo;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.google.gson.Gson;

import app.base.BaseView;
import app.dispatch2.PresenterResponseHandler;
import app.device.DeleteSubDeviceHandler;
import app.device.StatisticsPresenter;
import app.device.mvp.SubDeviceDeleteView;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class SettingsDeleteSubDeviceListener extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final HTV113FRF_V4SettingsFragment fragment;
    public SettingsDeleteSubDeviceListener(HTV113FRF_V4SettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(HintDialog dialog) {
        Intrinsics.checkNotNullParameter(dialog, "it");
        dialog.dismiss();
        StatisticsPresenter presenter = (StatisticsPresenter) fragment.getPresenter();
        Business business = Business.INSTANCE;
        Home home = business.getMHome();
        String hid;
        // A missing home or hid falls back to an empty string instead of stopping the delete; the
        // iotId lookup below does the same.
        if (home == null || (hid = home.getHid()) == null) {
            hid = "";
        }
        String mid = fragment.mid;
        MainDevice mainDevice = fragment.mainDevice;
        String iotId;
        if (mainDevice == null || (iotId = mainDevice.getIotId()) == null) {
            iotId = "";
        }
        int addr = fragment.addr;
        // Throws if the fragment's mid is null, before loading is shown or anything is sent.
        Intrinsics.checkNotNullParameter(mid, "MID");
        BaseView loadingView = (SubDeviceDeleteView) presenter.view;
        // Loading is shown before the checks, so each branch that sends nothing must hide it
        // again.
        if (loadingView != null) {
            loadingView.showLoading();
        }
        if (business.getMainDevice(mid) != null) {
            // The trailing 1 here is the same constant later passed to DeleteSubDeviceHandler
            // together with addr. A null result means no request could be built.
            DeleteSubDeviceInfo deleteRequest = business.getSubDeviceDeleteSubRequest(hid, mid, iotId, addr, 1);
            if (deleteRequest != null) {
                String json = new Gson().toJson(deleteRequest.getRequest());
                // Only the request part of the info object is serialised with Gson into a UTF-8
                // JSON body.
                RequestBody body = RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"),
                        json.toString());
                // configuration wraps the client's deleteSubDevice call. The subscription below is
                // disposed with the view's lifecycle, and 21 is handed to the error handler.
                Observable observable = BaseObservableKt.configuration(presenter.client.deleteSubDevice(body));
                BaseView view = presenter.view;
                // Throws NullPointerException if the view has been detached, because the
                // subscription needs it for bindToLifecycle.
                Intrinsics.checkNotNull(view);
                ((ObservableSubscribeProxy) observable.as(((SubDeviceDeleteView) view).bindToLifecycle()))
                        .subscribe(new DeleteSubDeviceHandler(presenter, mid, deleteRequest, addr, 1), new PresenterResponseHandler(presenter, 21));
            } else {
                BaseView view = (SubDeviceDeleteView) presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
            }
        } else {
            BaseView view = (SubDeviceDeleteView) presenter.view;
            if (view != null) {
                view.hideLoading();
            }
        }
        return Unit.INSTANCE;
    }
}
