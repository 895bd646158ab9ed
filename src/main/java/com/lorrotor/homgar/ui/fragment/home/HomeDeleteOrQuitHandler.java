/*
 * Callback for a confirming HintDialog that sends either a delete-home or a quit-home request for
 * the home returned by Business.getMSettingHome. It closes the dialog, asks the presenter's view
 * to show loading and builds a JSON body holding the home's hid. It then picks the client call
 * from the home's owner value and subscribes with auto-dispose bound to the presenter's
 * HomeSettingsView. The resulting Disposable is stored on the fragment, and success and error go
 * to PresenterResponseHandler and CallbackDispatcher.
 */
package com.lorrotor.homgar.ui.fragment.home;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.device.CallbackDispatcher;
import app.device.HomeLoader;
import app.device.mvp.HomeSettingsView;
import app.helpers.AppUtils;

import app.dispatch2.PresenterResponseHandler;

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

public final class HomeDeleteOrQuitHandler extends Lambda implements Function1 {
    public final HomeSettingsFragment fragment;

    public HomeDeleteOrQuitHandler(HomeSettingsFragment homeSettingsFragment) {
        super(1);
        this.fragment = homeSettingsFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        invoke((HintDialog) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull HintDialog hintDialog) {
        try {
            // This check sits inside the try, so a null dialog also passes through rethrow
            // unchanged.
            Intrinsics.checkNotNullParameter(hintDialog, "it");
            hintDialog.dismiss();
            HomeSettingsFragment homeSettingsFragment = this.fragment;
            HomeLoader presenter = homeSettingsFragment.getPresenter();
            BaseView view = presenter.view;
            // With no attached view, loading is skipped, but the checkNotNull further down then
            // throws before anything is subscribed.
            if (view != null) {
                view.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            Business business = Business.INSTANCE;
            Home mSettingHome = business.getMSettingHome();
            // When no setting home is set, putting null drops the hid key, so the body is an empty
            // JSON object.
            jsonObject.put("hid", mSettingHome != null ? mSettingHome.getHid() : null);
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            // The owner deletes the home, any other member leaves it.
            Home settingHome = business.getMSettingHome();
            Integer owner = settingHome != null ? settingHome.getOwner() : null;
            // A null owner, or any value other than 1, counts as not owner: owner 1 calls
            // deleteHome, while owner 0 or a missing owner calls quitHome.
            boolean isOwner = owner != null && owner.intValue() == 1;
            Observable observable = BaseObservableKt.configuration(
                    isOwner ? presenter.client.deleteHome(body) : presenter.client.quitHome(body));
            BaseView attachedView = presenter.view;
            // Throws NullPointerException if the view is null by now, because it is needed for the
            // HomeSettingsView cast and its auto-dispose converter.
            Intrinsics.checkNotNull(attachedView);
            homeSettingsFragment.disposable = ((ObservableSubscribeProxy) observable.as(((HomeSettingsView) attachedView).autoDisposeConverter()))
                    .subscribe(new PresenterResponseHandler(presenter, 25), new CallbackDispatcher(presenter, 3));
        } catch (Throwable thrown) {
            // Any throwable, including the checked JSONException that put can raise, leaves
            // unwrapped; by then the dialog has already been dismissed.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
