/*
 * Two-argument callback for an edit dialog that renames a main device. It takes the dialog and the
 * entered text; empty text shows the stored message as a toast and leaves the dialog open.
 * Otherwise the dialog is dismissed: an unchanged name goes straight to the fragment's
 * onDeviceConfigured, while a new name is sent as a JSON body through the fragment's presenter to
 * the service's setDevice call, whose results are handled by the presenter's consumers.
 */
package app.adddevice;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.device.DeviceConfigPresenter;
import app.device.DeviceRenameResultConsumer;
import app.device.DeviceResultConsumer;
import app.device.mvp.DeviceView;
import app.device.callback.DeviceHomeDispatcher;
import app.text.ToastUtil;
import app.base.BaseView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class DeviceRenameAction extends Lambda implements Function2 {
    /**
     * Text shown as a toast when the entered name is empty.
     */
    public final String message;
    public final MainDevice device;
    public final AddMainDeviceApFragment fragment;

    public DeviceRenameAction(String str, MainDevice baseDevice, AddMainDeviceApFragment fragment) {
        super(2);
        this.message = str;
        this.device = baseDevice;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        try {
            EditDialog dialogFragment = (EditDialog) obj;
            String text = (String) obj2;
            Intrinsics.checkNotNullParameter(dialogFragment, "dialog");
            Intrinsics.checkNotNullParameter(text, "value");
            boolean hasText = true;
            // Only the length is tested, so a whitespace-only entry such as two spaces (length 2)
            // is accepted as a name.
            if (text.length() <= 0) {
                hasText = false;
            }
            if (!hasText) {
                ToastUtil.showShortToast(message);
            } else {
                dialogFragment.dismiss();
                // An equal name skips the request; the fragment is told the device is configured
                // with an empty second argument, just as ApRefreshAction does.
                if (!Intrinsics.areEqual(text, device.getName())) {
                    BaseMvpFragment baseMvpFragment = fragment;
                    AddMainDeviceApFragment.Companion companion = AddMainDeviceApFragment.Companion;
                    DeviceConfigPresenter configPresenter = (DeviceConfigPresenter) baseMvpFragment.getPresenter();
                    String mid = device.getMid();
                    String iotId = device.getIotId();
                    Intrinsics.checkNotNullParameter(mid, "MID");
                    Intrinsics.checkNotNullParameter(iotId, "iotId");
                    // The client is built on each rename with the token current at that moment.
                    HomgarClient service = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
                    // Passed into the success consumer below and not used elsewhere in this
                    // method.
                    DeviceHomeDispatcher successAction = new DeviceHomeDispatcher(2);
                    DeviceView baseView = (DeviceView) configPresenter.view;
                    // A null view only skips the loading indicator here; the later checkNotNull on
                    // the same view still throws for null, so the presenter needs an attached
                    // view.
                    if (baseView != null) {
                        baseView.showLoading();
                    }
                    JSONObject jSONObject = new JSONObject();
                    // The body is {"mid": device mid, "name": new text}; for example mid "A1" with
                    // text "Garden" gives {"mid":"A1","name":"Garden"}.
                    jSONObject.put("mid", mid);
                    jSONObject.put("name", text);
                    MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
                    String json = jSONObject.toString();
                    Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
                    RequestBody create = RequestBody.Companion.create(mediaType, json);
                    // The subscription is tied to the view's bindLifecycle() value. Success goes
                    // to DeviceRenameResultConsumer with the mid and the new name; errors go to
                    // DeviceResultConsumer.
                    Observable configuration = BaseObservableKt.configuration(service.setDevice(create));
                    BaseView baseView2 = configPresenter.view;
                    Intrinsics.checkNotNull(baseView2);
                    ((ObservableSubscribeProxy) configuration.as(((DeviceView) baseView2).bindLifecycle())).subscribe(new DeviceRenameResultConsumer(configPresenter, mid, text, successAction, 0), new DeviceResultConsumer(configPresenter, 1, mid));


                } else {
                    fragment.onDeviceConfigured(device.getMid(), "");
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
