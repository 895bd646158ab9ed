/*
 * Confirm callback for deleting the fragment's device. It dismisses the dialog and gets the
 * presenter and the device MID. It then shows loading on the presenter's view when there is one
 * and posts the JSON body {"mid": MID} through the client's deleteDevice call. The response is
 * bound to the view's lifecycle. Success goes to a PresenterResultConsumer with code 3 and the
 * MID, and errors go to a DispatchingCallback with code 28.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import body.JsonBodies;
import app.dispatch2.DispatchingCallback;
import app.base.BaseView;
import presenter.PresenterResultConsumer;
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

public final class DeleteDeviceHandler extends Lambda implements Function1 {
    public final HWS388WRF_V7SettingsFragment fragment;
    public DeleteDeviceHandler(HWS388WRF_V7SettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
    @Override
    public final Object invoke(Object p1) {
        try {
            HintDialog it = (HintDialog) p1;
            Intrinsics.checkNotNullParameter(it, "it");
            // The dialog closes first, so it is already gone even if the request setup below
            // throws.
            it.dismiss();
            HWS388WRF_V7SettingsFragment fragment = this.fragment;
            // The cast requires the fragment's presenter to be a BacklightPresenter, and any other
            // type throws ClassCastException.
            BacklightPresenter presenter = (BacklightPresenter) fragment.getPresenter();
            Home home = Business.INSTANCE.getMHome();
            if (home != null) {
                home.getHid();
            }
            String MID = this.fragment.getDeviceMid();
            MainDevice mainDevice = this.fragment.mainDevice;
            if (mainDevice != null) {
                mainDevice.getIotId();
            }
            // A null MID throws here, before loading is shown or a body is built.
            Intrinsics.checkNotNullParameter(MID, "MID");
            // showLoading tolerates a missing view, but the subscription below requires one.
            BaseView subDeviceView = presenter.view;
            if (subDeviceView != null) {
                subDeviceView.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", MID);
            // The body is sent with the media type application/json; charset=utf-8.
            RequestBody body = JsonBodies.toRequestBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            // configuration wraps the deleteDevice observable before it is bound and subscribed.
            Observable observable = BaseObservableKt.configuration(presenter.client.deleteDevice(body));
            BaseView view = presenter.view;
            Intrinsics.checkNotNull(view);
            ((ObservableSubscribeProxy) observable.as((view).bindToLifecycle()))
                    .subscribe(new PresenterResultConsumer(presenter, 3, MID), new DispatchingCallback(presenter, 28));
            return Unit.INSTANCE;
        } catch (Throwable th) {
            // Any Throwable, including a JSONException from put, leaves unchanged through rethrow.
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions (e.g. from JSONObject.put) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
