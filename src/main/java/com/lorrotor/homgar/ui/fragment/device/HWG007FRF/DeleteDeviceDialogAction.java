/*
 * Confirm callback of a delete dialog. It dismisses the dialog, shows the presenter's loading
 * view, posts a JSON body holding the device mid to the client's deleteDevice call, and subscribes
 * DeviceDeletedConsumer for success and ChannelErrorConsumer for failure. The subscription is
 * written into the fragment's disposable field, overwriting any earlier one. The mid comes from
 * the device captured at construction, not from later fragment state.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG007FRF;

import callbacks.DeviceDeletedConsumer;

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

import presenter.ChannelErrorConsumer;
import presenter.GatewaySettingsPresenter;

import app.device.mvp.LoadingView;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class DeleteDeviceDialogAction extends Lambda implements Function1 {

    public final MainDevice device;
    public final GatewaySettingsFragment fragment;

    public DeleteDeviceDialogAction(MainDevice device, GatewaySettingsFragment gatewaySettingsFragment) {
        super(1);
        this.fragment = gatewaySettingsFragment;
        this.device = device;

    }

    @Override
    public final Object invoke(final Object o1) {
        final HintDialog it = (HintDialog) o1;
        Intrinsics.checkNotNullParameter(it, "it");
        // Dismissal comes first, so the dialog closes even if building or sending the request
        // throws afterwards.
        it.dismiss();
        try {
            GatewaySettingsPresenter presenter = this.fragment.getPresenter();
            String mid = this.device.getMid();
            // A null view only skips the loading indicator here; the checkNotNull below still
            // requires the view to be present before subscribing, or it throws
            // NullPointerException.
            BaseView view = (LoadingView) presenter.view;
            if (view != null) {
                view.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", mid);
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable observable = BaseObservableKt.configuration(presenter.getClient().deleteDevice(body));
            BaseView view2 = presenter.view;
            Intrinsics.checkNotNull(view2);
            // the subscription is bound to the view's lifecycle
            this.fragment.disposable = ((ObservableSubscribeProxy) observable.as(view2.bindAutoDispose()))
                    .subscribe(new DeviceDeletedConsumer(presenter, 6, mid), new ChannelErrorConsumer(presenter, 0));
        } catch (JSONException e) {
            // With a literal key and a string value, put is not expected to throw; this catch
            // exists only to satisfy the checked exception, and the exception propagates as is.
            throw sneakyThrow(e);
        }
        return Unit.INSTANCE;
    }

    // Rethrows the checked exception unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and cannot fail, so the original exception object propagates;
        // the RuntimeException return type only lets callers write throw sneakyThrow(e) so the
        // compiler accepts the branch as ending.
        throw (T) thrown;
    }
}
