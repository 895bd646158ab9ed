/*
 * Handles the rename dialog's confirm with the dialog and the entered text. Blank input only shows
 * a short toast and leaves the dialog open. Otherwise it shows loading, sends {"mid", "name"}
 * through the presenter's setDevice call and stores the lifecycle-bound subscription in
 * fragment.disposable. It then dismisses the dialog. Success goes to a DeferredTask holding the
 * presenter, the MID, the new name and code 5, and errors go to ErrorHandlerCallback with code 0.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7;

import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import body.JsonBodies;
import app.dialog.MiscUtils;
import app.base.BaseView;
import app.device.ErrorHandlerCallback;
import app.device.BacklightPresenter;
import app.async.DeferredTask;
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

public final class RenameDeviceHandler extends Lambda implements Function2 {
    /**
     * Used only as the toast message when the entered value is blank.
     */
    public final String name;
    public final HWS388WRF_V7SettingsFragment fragment;
    /**
     * Device whose mid and iotId are read for the request, and both must be non-null.
     */
    public final MainDevice device;
    public RenameDeviceHandler(String name, HWS388WRF_V7SettingsFragment fragment, MainDevice device) {
        super(2);
        this.name = name;
        this.fragment = fragment;
        this.device = device;
    }
    @Override
    public final Object invoke(Object p1, Object p2) {
        try {
            EditDialog dialog = (EditDialog) p1;
            String value = (String) p2;
            // When getTrimmedTextLength returns 0 the input counts as blank. The ternary only
            // turns that test into 1 or 0.
            if ((MiscUtils.getTrimmedTextLength(dialog, "dialog", value, "value", value) == 0 ? 1 : 0) != 0) {
                ToastUtil.showShortToast(this.name);
            } else {
                HWS388WRF_V7SettingsFragment fragment = this.fragment;
                BacklightPresenter presenter = (BacklightPresenter) fragment.getPresenter();
                String MID = this.device.getMid();
                String iotId = this.device.getIotId();
                Intrinsics.checkNotNullParameter(MID, "MID");
                // A null MID or iotId throws here, before loading is shown. iotId is not sent in
                // the body.
                Intrinsics.checkNotNullParameter(iotId, "iotId");
                BaseView subDeviceView = presenter.view;
                if (subDeviceView != null) {
                    subDeviceView.showLoading();
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("mid", MID);
                // The value is sent as entered. The length check above does not change the string.
                jsonObject.put("name", value);
                RequestBody body = JsonBodies.toRequestBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                        MediaType.Companion.parse("application/json; charset=utf-8"));
                Observable observable = BaseObservableKt.configuration(presenter.client.setDevice(body));
                BaseView view = presenter.view;
                Intrinsics.checkNotNull(view);
                // A new rename overwrites any Disposable already held in fragment.disposable.
                fragment.disposable = ((ObservableSubscribeProxy) observable.as((view).bindToLifecycle()))
                        .subscribe(new DeferredTask(presenter, MID, value, 5), new ErrorHandlerCallback(presenter, 0));
                // The dialog closes only after subscribing, so if setup throws the dialog stays
                // open.
                dialog.dismiss();
            }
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
