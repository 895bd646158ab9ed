/*
 * Deletes a device after the user confirms in a HintDialog. invoke closes the dialog and shows the
 * settings view's loading state. It then posts a JSON body holding only the device's mid to the
 * client's deleteDevice call and subscribes through the presenter with a success consumer and an
 * error consumer. The subscription is bound to the view's lifecycle and stored in the fragment's
 * disposable field, replacing the previous value.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF;

import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.device.UpdateResultConsumer;
import app.device.UpgradePresenter;
import app.device.mvp.DeviceSettingsView;
import app.dispatch2.SuccessConsumer;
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

public final class DeleteDeviceAction extends Lambda implements Function1 {
    public final HWG004WRFSettingsFragment fragment;
    public final MainDevice device;

    public DeleteDeviceAction(MainDevice mainDevice, HWG004WRFSettingsFragment hWG004WRFSettingsFragment) {
        super(1);
        this.fragment = hWG004WRFSettingsFragment;
        this.device = mainDevice;
    }

    @Override
    public Object invoke(Object obj) {
        try {
            // The argument must be the HintDialog that fired; any other type throws
            // ClassCastException, which the catch below passes on to the caller.
            HintDialog hintDialog = (HintDialog) obj;
            hintDialog.dismiss();
            HWG004WRFSettingsFragment hWG004WRFSettingsFragment = this.fragment;
            UpgradePresenter presenter = hWG004WRFSettingsFragment.getPresenter();
            String mid = this.device.getMid();
            String iotId = this.device.getIotId();
            DeviceSettingsView deviceSettingsView = (DeviceSettingsView) presenter.view;
            if (deviceSettingsView != null) {
                deviceSettingsView.showLoading();
            }
            JSONObject jSONObject = new JSONObject();
            // For mid "abc" the request text is {"mid":"abc"}.
            jSONObject.put("mid", mid);
            RequestBody createJsonBody = AppUtils.createJsonBody(jSONObject, "jsonObject.toString()", RequestBody.Companion, MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable configuration = BaseObservableKt.configuration(presenter.getClient().deleteDevice(createJsonBody));
            BaseView view = presenter.view;
            hWG004WRFSettingsFragment.disposable = ((ObservableSubscribeProxy) configuration.as(((DeviceSettingsView) view).bindToLifecycle())).subscribe(new SuccessConsumer(presenter, 7, mid), new UpdateResultConsumer(presenter, 1));
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic T is erased, so this cast does no check at run time and the original throwable
        // is thrown as is; the RuntimeException return type only lets callers write throw before
        // the call.
        throw (T) thrown;
    }
}
