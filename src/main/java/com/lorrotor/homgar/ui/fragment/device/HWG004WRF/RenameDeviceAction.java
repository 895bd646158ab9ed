/*
 * Renames a device from an EditDialog's confirm action; invoke receives the dialog and the text
 * entered in it. Empty text shows the hint toast and leaves the dialog open. Otherwise it shows
 * loading, sends the mid and the new name to the client's setDevice call and subscribes through
 * the presenter with lifecycle binding. It stores that subscription in the fragment's disposable
 * field and then closes the dialog.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF;

import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.async.DeferredTask;
import app.device.ErrorHandler;
import app.device.UpgradePresenter;
import app.device.mvp.DeviceSettingsView;
import app.helpers.AppUtils;
import app.text.ToastUtil;
import app.base.BaseView;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import kotlin.jvm.internal.Lambda;

public final class RenameDeviceAction extends Lambda implements Function2 {
    /**
     * Message supplied by the caller and shown as a short toast when the entered name is empty.
     */
    public final String emptyNameHint;
    public final HWG004WRFSettingsFragment fragment;
    public final MainDevice device;

    public RenameDeviceAction(String str, HWG004WRFSettingsFragment hWG004WRFSettingsFragment, MainDevice mainDevice) {
        super(2);
        this.emptyNameHint = str;
        this.fragment = hWG004WRFSettingsFragment;
        this.device = mainDevice;
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        try {
            EditDialog editDialog = (EditDialog) obj;
            String str = (String) obj2;
            boolean hasName = true;
            // Only a zero-length string is rejected: "  " has length 2 and is sent as the new
            // name. A null string throws here, and the catch below passes it on.
            if (str.length() <= 0) {
                hasName = false;
            }
            if (!hasName) {
                ToastUtil.showShortToast(this.emptyNameHint);
            } else {
                HWG004WRFSettingsFragment hWG004WRFSettingsFragment = this.fragment;
                UpgradePresenter presenter = hWG004WRFSettingsFragment.getPresenter();
                String mid = this.device.getMid();
                String iotId = this.device.getIotId();
                DeviceSettingsView deviceSettingsView = (DeviceSettingsView) presenter.view;
                if (deviceSettingsView != null) {
                    deviceSettingsView.showLoading();
                }
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("mid", mid);
                // For mid "abc" and name "Porch" the body is {"mid":"abc","name":"Porch"};
                // SetChannelAction calls the same setDevice endpoint with a recich key instead of
                // name.
                jSONObject.put("name", str);
                RequestBody createJsonBody = AppUtils.createJsonBody(jSONObject, "jsonObject.toString()", RequestBody.Companion, MediaType.Companion.parse("application/json; charset=utf-8"));
                Observable configuration = BaseObservableKt.configuration(presenter.getClient().setDevice(createJsonBody));
                BaseView view = presenter.view;
                hWG004WRFSettingsFragment.disposable = ((ObservableSubscribeProxy) configuration.as(((DeviceSettingsView) view).bindToLifecycle())).subscribe(new DeferredTask(presenter, mid, str, 4), new ErrorHandler(presenter, 1));
                // The dialog is dismissed after subscribe, so if building or sending the request
                // throws, the dialog stays open with the typed name.
                editDialog.dismiss();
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
