/*
 * Callback for a confirming HintDialog that removes the member held by a MemberSettingsFragment
 * from the home returned by Business.getMSettingHome. It casts the fragment's presenter to
 * MemberRightController, shows loading on its view, builds a client from the current token and
 * posts hid and uid to deleteMember. The call is subscribed through the view's bindAutoDispose,
 * and the Disposable is stored on the fragment. ResponseSuccessHandler receives the uid on success
 * and ErrorHandler handles failure; the dialog itself is not dismissed here.
 */
package com.lorrotor.homgar.ui.fragment.home;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.Member;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.device.MemberRightController;
import app.handler.ErrorHandler;
import app.handler.ResponseSuccessHandler;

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

public final class MemberDeleteHandler extends Lambda implements Function1 {
    public final MemberSettingsFragment fragment;

    public MemberDeleteHandler(MemberSettingsFragment memberSettingsFragment) {
        super(1);
        this.fragment = memberSettingsFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((HintDialog) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull HintDialog hintDialog) {
        try {
            Intrinsics.checkNotNullParameter(hintDialog, "it");
            MemberSettingsFragment memberSettingsFragment = this.fragment;
            Member member = memberSettingsFragment.getMember();
            // With no member set, the confirmation does nothing: no loading is shown and no
            // request is made.
            if (member != null) {
                MemberRightController presenter = (MemberRightController) memberSettingsFragment.getPresenter();
                String uid = member.getUid();
                // A null uid throws here, before loading is shown or any request is built.
                Intrinsics.checkNotNullParameter(uid, "UID");
                BaseView view = presenter.view;
                if (view != null) {
                    view.showLoading();
                }
                ServiceGenerator generator = ServiceGenerator.INSTANCE;
                Business business = Business.INSTANCE;
                // The client comes from ServiceGenerator using the token held by Business, not
                // from a presenter field.
                HomgarClient client = generator.createHomgarService(business.getMToken());
                JSONObject jsonObject = new JSONObject();
                Home mSettingHome = business.getMSettingHome();
                // Without a setting home, the hid key is dropped and the body carries only uid.
                jsonObject.put("hid", mSettingHome != null ? mSettingHome.getHid() : null);
                jsonObject.put("uid", uid);
                RequestBody.Companion companion = RequestBody.Companion;
                MediaType type = MediaType.Companion.parse("application/json; charset=utf-8");
                String json = jsonObject.toString();
                Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
                Observable observable = BaseObservableKt.configuration(client.deleteMember(companion.create(type, json)));
                BaseView attachedView = presenter.view;
                Intrinsics.checkNotNull(attachedView);
                // Throws NullPointerException if the view is null by now. Unlike the home
                // handlers, this uses the base view's bindAutoDispose, so no cast to a specific
                // view type is needed.
                memberSettingsFragment.disposable = ((ObservableSubscribeProxy) observable.as(attachedView.bindAutoDispose()))
                        .subscribe(new ResponseSuccessHandler(presenter, 2, uid), new ErrorHandler(presenter, 29));
            }
        } catch (Throwable thrown) {
            // JSONException from put leaves unwrapped through rethrow.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
