/*
 * OK-button action of the channel hint dialog built by ChannelSelectAction. After showing the
 * loading view, it posts the device mid and the captured channel id, as recich, to the client's
 * setDevice call. It subscribes ChannelSetConsumer for success and ChannelErrorConsumer for
 * failure, and the subscription overwrites the fragment's disposable. It does not dismiss the
 * dialog itself.
 */
package com.lorrotor.homgar.ui.fragment.device.HWG007FRF;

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
import presenter.ChannelSetConsumer;
import presenter.GatewaySettingsPresenter;

import app.device.mvp.LoadingView;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class SetChannelAction extends Lambda implements Function1 {

    /**
     * The channel picked in ChannelSelectAction is fixed at construction; a different pick needs a
     * new instance.
     */
    public final int checkedId;
    public final MainDevice device;
    public final GatewaySettingsFragment fragment;

    public SetChannelAction(GatewaySettingsFragment gatewaySettingsFragment, MainDevice device, int checkedId) {
        super(1);
        this.fragment = gatewaySettingsFragment;
        this.device = device;
        this.checkedId = checkedId;
    }

    @Override
    public final Object invoke(Object it) {

        final HintDialog it1 = (HintDialog) it;
        Intrinsics.checkNotNullParameter(it1, "<anonymous parameter 0>");

        try {
            GatewaySettingsPresenter presenter = this.fragment.getPresenter();

            String mid = this.device.getMid();
            // This local copy is used both in the body and for the success consumer, so the two
            // always agree.
            int checkedId = this.checkedId;
            BaseView view = (LoadingView) presenter.view;
            if (view != null) {
                view.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", mid);
            // For example, a device on channel 2 with 3 picked sends a body holding the mid and
            // recich 3.
            jsonObject.put("recich", checkedId);
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable observable = BaseObservableKt.configuration(presenter.getClient().setDevice(body));
            BaseView view2 = presenter.view;
            // The view must still be attached at this point or a NullPointerException is thrown
            // before subscribing.
            Intrinsics.checkNotNull(view2);
            // the subscription is bound to the view's lifecycle
            this.fragment.disposable = ((ObservableSubscribeProxy) observable.as(view2.bindAutoDispose()))
                    .subscribe(new ChannelSetConsumer(presenter, mid, checkedId, 0), new ChannelErrorConsumer(presenter, 1));
        } catch (JSONException e) {
            // The keys are literals and the values are a string and an int, so put is not expected
            // to throw; the catch only satisfies the checked exception.
            throw sneakyThrow(e);
        }
        
        return Unit.INSTANCE;
    }

    // Rethrows the checked exception unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
