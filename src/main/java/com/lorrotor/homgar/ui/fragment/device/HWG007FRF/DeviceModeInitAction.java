/*
 * Confirm callback that resets a gateway's device mode. When the fragment has a main device, it
 * reads the fragment's mid and looks that device up in Business by mid. It then posts a
 * setDeviceMode request naming the device, together with constant addr, port, mode and param
 * fields. Success goes to DeviceModeSetConsumer and failure to ChannelErrorConsumer, with the
 * subscription kept in the fragment's disposable. Unlike the delete action, it does not dismiss
 * the dialog.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG007FRF;

import presenter.ChannelErrorConsumer;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.helpers.AppUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.base.BaseView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import presenter.DeviceModeSetConsumer;
import presenter.GatewaySettingsPresenter;

import app.device.mvp.LoadingView;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class DeviceModeInitAction extends Lambda implements Function1 {
    public final GatewaySettingsFragment fragment;

    public DeviceModeInitAction(GatewaySettingsFragment gatewaySettingsFragment) {
        super(1);
        this.fragment = gatewaySettingsFragment;

    }

    
    @Override
    public final Object invoke(final Object o1) {

        final HintDialog  hintDialog  = (HintDialog) o1;
        Intrinsics.checkNotNullParameter(hintDialog, "<anonymous parameter 0>");

        // Only the presence of the fragment's main device is checked; name and product key are
        // taken from the Business lookup instead. With no main device the whole action is a no-op.
        if (this.fragment.mainDevice != null) {
            GatewaySettingsFragment  gatewaySettingsFragment = this.fragment;
            GatewaySettingsPresenter presenter = gatewaySettingsFragment.getPresenter();
            String mid = gatewaySettingsFragment.mid;
            // An unset mid throws here as an uninitialized property access, before the loading
            // view or any request.
            if (mid == null) {
                Intrinsics.throwUninitializedPropertyAccessException("MID");
            }
            BaseView view = (LoadingView) presenter.view;
            if (view != null) {
                view.showLoading();
            }
            // The lookup may return null. In that case deviceName and productKey are put as null,
            // which in org.json removes those keys, so the body carries only mid and the constant
            // fields.
            MainDevice mainDevice = Business.INSTANCE.getMainDevice(mid);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("deviceName", mainDevice != null ? mainDevice.getDeviceName() : null);
                jsonObject.put("productKey", mainDevice != null ? mainDevice.getProductKey() : null);
                jsonObject.put("mid", mid);
                // These four values are constants, identical on every call regardless of which
                // device is shown.
                jsonObject.put("addr", 0);
                jsonObject.put("port", 1);
                jsonObject.put("mode", 0);
                jsonObject.put("param", "");
                RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                        MediaType.Companion.parse("application/json; charset=utf-8"));
                Observable observable = BaseObservableKt.configuration(presenter.getClient().setDeviceMode(body));
                BaseView view2 = presenter.view;
                Intrinsics.checkNotNull(view2);
                // the subscription is bound to the view's lifecycle
                gatewaySettingsFragment.disposable = ((ObservableSubscribeProxy) observable.as(view2.bindAutoDispose()))
                        .subscribe(new DeviceModeSetConsumer(presenter, 1), new ChannelErrorConsumer(presenter, 16));
            } catch (JSONException e) {
                // The keys are literals and the values are strings or ints, so put is not expected
                // to throw; the catch only satisfies the checked exception.
                throw sneakyThrow(e);
            }
        }
        return Unit.INSTANCE;

    }

    // Rethrows the checked exception unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
