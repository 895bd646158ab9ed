/*
 * Renames the home returned by Business.getMSettingHome through the home-settings presenter. A
 * JSON body with hid and homeName goes to client.setHome, and the subscription, bound to the
 * HomeSettingsView auto-dispose converter, is stored on the fragment. DeviceResultConsumer
 * receives the success result along with the new name, and RequestCallback handles errors.
 */
package com.lorrotor.homgar.ui.fragment.home;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.dialog.MiscUtils;
import app.device.HomeLoader;
import app.device.DeviceResultConsumer;
import app.helpers.AppUtils;
import app.device.mvp.HomeSettingsView;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;

import app.dispatch2.RequestCallback;

import app.base.BaseView;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

/**
 * Result callback of the home-name EditDialog. A zero result from getTrimmedTextLength shows a hint and
 * keeps the dialog open. Any other result sends a rename request.
 */
public final class HomeNameEditHandler extends Lambda implements Function2 {
    public final HomeSettingsFragment fragment;

    public HomeNameEditHandler(HomeSettingsFragment homeSettingsFragment) {
        super(2);
        this.fragment = homeSettingsFragment;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        invoke((EditDialog) obj, (String) obj2);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull EditDialog editDialog, @NotNull String str) {
        try {
            // The value is passed twice along with literal labels; only a result of exactly 0
            // takes the hint path, and every other result sends the request.
            if (!(MiscUtils.getTrimmedTextLength(editDialog, "dialog", str, "value", str) == 0)) {
                HomeSettingsFragment homeSettingsFragment = this.fragment;
                HomeLoader presenter = homeSettingsFragment.getPresenter();
                BaseView view = presenter.view;
                if (view != null) {
                    // If the view is null, loading is skipped, but the later checkNotNull throws
                    // before the subscription is made.
                    view.showLoading();
                }
                JSONObject jsonObject = new JSONObject();
                Home mSettingHome = Business.INSTANCE.getMSettingHome();
                // Without a setting home, putting null drops the hid key, so only homeName is
                // sent.
                jsonObject.put("hid", mSettingHome != null ? mSettingHome.getHid() : null);
                // The name is sent exactly as typed; it is not trimmed, even though the emptiness
                // test looks at trimmed length.
                jsonObject.put("homeName", str);
                RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                        MediaType.Companion.parse("application/json; charset=utf-8"));
                Observable observable = BaseObservableKt.configuration(presenter.client.setHome(body));
                BaseView attachedView = presenter.view;
                Intrinsics.checkNotNull(attachedView);
                homeSettingsFragment.disposable = ((ObservableSubscribeProxy) observable.as(((HomeSettingsView) attachedView).autoDisposeConverter()))
                        .subscribe(new DeviceResultConsumer(presenter, 6, str), new RequestCallback(presenter, 18));
                // Dismissal comes last, after subscribing, so a throw while building or
                // subscribing leaves the dialog open.
                editDialog.dismiss();
                return;
            }
            UtilityHelper.dispatchResult(TextManager.Companion, StringKey.CREATE_HOME_EDIT_HINT);
        } catch (Throwable thrown) {
            // JSONException from put passes through unwrapped, and the dialog is still open at
            // that point.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
