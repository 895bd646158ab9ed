/*
 * Callback for a confirming HintDialog that transfers ownership of the home returned by
 * Business.getMSettingHome to the member at a captured list position. It reads that member's uid
 * from the fragment's MemberAdapter and shows loading on the MemberRightController presenter's
 * view. It then posts hid and targetUid to transferOwner using a client built from the current
 * token, and subscribes through the view's bindAutoDispose. The Disposable is stored on the
 * fragment; DeviceResultConsumer receives the uid on success and RequestCallback handles errors.
 */
package com.lorrotor.homgar.ui.fragment.home;

import app.ui.adapter.MemberAdapter;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.device.MemberRightController;
import app.device.DeviceResultConsumer;
import app.device.mvp.MemberView;

import app.dispatch2.RequestCallback;

import app.base.BaseView;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class TransferOwnerHandler extends Lambda implements Function1 {
    public final TransferOwnerFragment fragment;
    /**
     * Index into memberAdapter.members, fixed when the handler is built and read only on
     * confirmation. If the list changed in between, the current entry at that index is used, e.g.
     * position 2 after a removal at 0 names the member who was at 3.
     */
    public final int $position;

    public TransferOwnerHandler(TransferOwnerFragment transferOwnerFragment, int $position) {
        super(1);
        this.fragment = transferOwnerFragment;
        this.$position = $position;
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((HintDialog) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull HintDialog hintDialog) {
        try {
            Intrinsics.checkNotNullParameter(hintDialog, "it");
            TransferOwnerFragment transferOwnerFragment = this.fragment;
            MemberRightController presenter = (MemberRightController) transferOwnerFragment.getPresenter();
            MemberAdapter memberAdapter = this.fragment.memberAdapter;
            if (memberAdapter == null) {
                // Throws UninitializedPropertyAccessException before any loading is shown if the
                // adapter was never set.
                Intrinsics.throwUninitializedPropertyAccessException("memberAdapter");
            }
            // An index past the end of members throws from get, before any request starts.
            String uid = memberAdapter.members.get(this.$position).getUid();
            // A null uid throws here, before loading is shown.
            Intrinsics.checkNotNullParameter(uid, "UID");
            BaseView view = presenter.view;
            if (view != null) {
                view.showLoading();
            }
            ServiceGenerator generator = ServiceGenerator.INSTANCE;
            Business business = Business.INSTANCE;
            // The client comes from ServiceGenerator using the token held by Business, not from
            // the presenter.
            HomgarClient createHomgarService = generator.createHomgarService(business.getMToken());
            JSONObject jSONObject = new JSONObject();
            Home mSettingHome = business.getMSettingHome();
            jSONObject.put("hid", mSettingHome != null ? mSettingHome.getHid() : null);
            // The key here is targetUid, whereas MemberDeleteHandler sends the member under uid;
            // without a setting home, hid is dropped.
            jSONObject.put("targetUid", uid);
            RequestBody.Companion companion = RequestBody.Companion;
            MediaType parse = MediaType.Companion.parse("application/json; charset=utf-8");
            String json = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
            Observable config = BaseObservableKt.configuration(createHomgarService.transferOwner(companion.create(parse, json)));
            BaseView attachedView = presenter.view;
            Intrinsics.checkNotNull(attachedView);
            // Throws NullPointerException if the view is null by now; bindAutoDispose on the base
            // view supplies the converter.
            transferOwnerFragment.disposable = ((ObservableSubscribeProxy) config.as(attachedView.bindAutoDispose()))
                    .subscribe(new DeviceResultConsumer(presenter, 7, uid), new RequestCallback(presenter, 22));
        } catch (Throwable thrown) {
            // JSONException from put leaves unwrapped; this handler never dismisses the dialog, so
            // it stays open in every case.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
