/*
 * Confirm callback of an edit dialog that renames a gateway device. If the length helper returns
 * 0, it shows the captured name string as a short toast and leaves the dialog open. Otherwise it
 * posts mid and the entered value to the client's setDevice call and subscribes
 * DeviceRenamedConsumer and ChannelErrorConsumer. It stores the subscription in the fragment's
 * disposable and then dismisses the dialog.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG007FRF;

import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import presenter.ChannelErrorConsumer;

import app.helpers.AppUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.dialog.MiscUtils;

import app.base.BaseView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import presenter.DeviceRenamedConsumer;
import presenter.GatewaySettingsPresenter;

import app.text.ToastUtil;

import app.device.mvp.LoadingView;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class RenameDeviceAction extends Lambda implements Function2 {

    public final MainDevice device;
    public final GatewaySettingsFragment fragment;
    /**
     * Used only as the toast message for the empty case; it is not the device's name.
     */
    public final String name;

    public RenameDeviceAction(String name, GatewaySettingsFragment gatewaySettingsFragment, MainDevice device) {
        super(2);
        this.name = name;
        this.fragment = gatewaySettingsFragment;
        this.device = device;
    }

    @Override
    public final Object invoke(Object o1, Object o2) {

        final EditDialog dialog = (EditDialog) o1;
        final  String value = (String) o2;
        // A result of 0 skips the request and keeps the dialog open so the user can type again.
        if (MiscUtils.getTrimmedTextLength(dialog, "dialog", value, "value", value) == 0) {
            // The toast shows the captured name string, not the rejected input.
            ToastUtil.showShortToast(name);
        } else {
            try {
                GatewaySettingsPresenter presenter = fragment.getPresenter();
                String mid = device.getMid();
                BaseView view = (LoadingView) presenter.view;
                if (view != null) {
                    view.showLoading();
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("mid", mid);
                // The entered value goes into the body exactly as received; the length check above
                // does not alter it.
                jsonObject.put("name", value);
                RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                        MediaType.Companion.parse("application/json; charset=utf-8"));
                Observable observable = BaseObservableKt.configuration(presenter.getClient().setDevice(body));
                BaseView view2 = presenter.view;
                Intrinsics.checkNotNull(view2);
                // the subscription is bound to the view's lifecycle
                fragment.disposable = ((ObservableSubscribeProxy) observable.as(view2.bindAutoDispose()))
                        .subscribe(new DeviceRenamedConsumer(presenter, mid, value, 2), new ChannelErrorConsumer(presenter, 16));
            } catch (JSONException e) {
                // The keys are literal strings, so put is not expected to throw here; the catch
                // only satisfies the checked exception.
                throw sneakyThrow(e);
            }
            // Dismissal comes after subscribing, so if building the request throws, the dialog
            // stays open with the user's text.
            dialog.dismiss();
        }

        return Unit.INSTANCE;
    }

    // Rethrows the checked exception unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
