/*
 * OK-button callback of the channel hint dialog, holding the channel chosen in
 * ChannelSelectHandler. It takes the MID from the fragment's main device, shows loading and sends
 * {"mid", "recich"} through setDevice. The lifecycle-bound subscription is kept in
 * fragment.disposable. Success reaches ReceiveChannelUpdateConsumer with the MID and the channel,
 * and errors reach a PresenterConsumer with code 21. The dialog is not dismissed here.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7;

import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import body.JsonBodies;
import app.dispatch2.PresenterConsumer;
import app.base.BaseView;
import app.device.ReceiveChannelUpdateConsumer;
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

public final class SetChannelHandler extends Lambda implements Function1 {
    public final HWS388WRF_V7SettingsFragment fragment;
    /**
     * Channel captured when the hint dialog was built and sent as recich. For example, 5 gives
     * {"mid": MID, "recich": 5}.
     */
    public final int selectedChannel;
    public SetChannelHandler(HWS388WRF_V7SettingsFragment fragment, int selectedChannel) {
        super(1);
        this.fragment = fragment;
        this.selectedChannel = selectedChannel;
    }
    @Override
    public final Object invoke(Object p1) {
        try {
            // Only the dialog's non-nullness is checked, and the dialog is not used further.
            Intrinsics.checkNotNullParameter((HintDialog) p1, "<anonymous parameter 0>");
            HWS388WRF_V7SettingsFragment fragment = this.fragment;
            BacklightPresenter presenter = (BacklightPresenter) fragment.getPresenter();
            MainDevice mainDevice = this.fragment.mainDevice;
            String MID;
            // A missing device or a null mid falls back to an empty MID instead of throwing, so a
            // request is still built.
            if (mainDevice == null || (MID = mainDevice.getMid()) == null) {
                MID = "";
            }
            mainDevice = this.fragment.mainDevice;
            if (mainDevice != null) {
                mainDevice.getIotId();
            }
            int channel = this.selectedChannel;
            BaseView subDeviceView = presenter.view;
            if (subDeviceView != null) {
                subDeviceView.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", MID);
            // The int goes into the JSON as a number, not a string.
            jsonObject.put("recich", channel);
            RequestBody body = JsonBodies.toRequestBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable observable = BaseObservableKt.configuration(presenter.client.setDevice(body));
            BaseView view = presenter.view;
            // This throws if the presenter has no view by now, even though showLoading above
            // tolerated a null view.
            Intrinsics.checkNotNull(view);
            // Storing the subscription replaces any Disposable already held in
            // fragment.disposable.
            fragment.disposable = ((ObservableSubscribeProxy) observable.as((view).bindToLifecycle()))
                    .subscribe(new ReceiveChannelUpdateConsumer(presenter, MID, channel), new PresenterConsumer(presenter, 21));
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
