/*
 * Sends the recich value chosen through ChannelSelectAction once the user presses OK on its hint
 * dialog. invoke ignores the dialog argument and shows loading. It posts the mid and the stored
 * value to the client's setDevice call and subscribes with a consumer that gets the presenter, the
 * mid and the value, plus an error consumer. The lifecycle-bound subscription replaces the
 * fragment's disposable.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG004WRF;

import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.bean.MainDevice;

import app.device.HomeVersionConsumer;
import app.device.DeviceSettingsErrorConsumer;
import app.device.UpgradePresenter;
import app.device.mvp.DeviceSettingsView;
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

public final class SetChannelAction extends Lambda implements Function1 {
    public final HWG004WRFSettingsFragment fragment;
    public final MainDevice device;
    /**
     * Fixed at construction from the value the user picked; a later pick builds a new action with
     * its own value.
     */
    public final int channel;

    public SetChannelAction(HWG004WRFSettingsFragment hWG004WRFSettingsFragment, MainDevice mainDevice, int i) {
        super(1);
        this.fragment = hWG004WRFSettingsFragment;
        this.device = mainDevice;
        this.channel = i;
    }

    @Override
    public Object invoke(Object obj) {
        try {
            HWG004WRFSettingsFragment hWG004WRFSettingsFragment = this.fragment;
            UpgradePresenter presenter = hWG004WRFSettingsFragment.getPresenter();
            String mid = this.device.getMid();
            String iotId = this.device.getIotId();
            int channel = this.channel;
            DeviceSettingsView deviceSettingsView = (DeviceSettingsView) presenter.view;
            if (deviceSettingsView != null) {
                deviceSettingsView.showLoading();
            }
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("mid", mid);
            // For mid "abc" and channel 3 the body is {"mid":"abc","recich":3}, with the value
            // sent as a number and not as a string.
            jSONObject.put("recich", channel);
            RequestBody createJsonBody = AppUtils.createJsonBody(jSONObject, "jsonObject.toString()", RequestBody.Companion, MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable configuration = BaseObservableKt.configuration(presenter.getClient().setDevice(createJsonBody));
            BaseView view = presenter.view;
            hWG004WRFSettingsFragment.disposable = ((ObservableSubscribeProxy) configuration.as(((DeviceSettingsView) view).bindToLifecycle())).subscribe(new HomeVersionConsumer(presenter, mid, channel, 1), new DeviceSettingsErrorConsumer(presenter, 0));
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast do nothing at run time, so a JSONException from put leaves
        // invoke unwrapped even though invoke declares no checked exceptions.
        throw (T) thrown;
    }
}
