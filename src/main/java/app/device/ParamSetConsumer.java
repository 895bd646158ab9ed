/*
 * Success handler for a ConsoleSettingsPresenter request that sets a main device's recich value.
 * It ends loading and checks the response's home version against Business. On a match it writes
 * recValue into the cached main device and saves that device and the updated home through limiter.
 * Otherwise it posts UPDATE_HOME to HomeFragment without touching the device. Either way the view
 * is then shown recValue.
 */
package app.device;

import app.device.mvp.ConsoleSettingsView;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;
import app.base.BaseView;

public final class ParamSetConsumer implements Consumer {
    public final String MID;
    public final ConsoleSettingsPresenter owner;
    public final int recValue;

    public ParamSetConsumer(ConsoleSettingsPresenter consoleSettingsPresenter, String string, int n) {
        this.owner = consoleSettingsPresenter;
        this.MID = string;
        this.recValue = n;
    }

    @Override
    public final void accept(Object object) {
        ConsoleSettingsPresenter consoleSettingsPresenter = this.owner;
        String string = this.MID;
        int n = this.recValue;
        Optional optional = (Optional) object;
        Intrinsics.checkNotNullParameter(consoleSettingsPresenter, "this$0");
        Intrinsics.checkNotNullParameter(string, "$MID");
        BaseView view = consoleSettingsPresenter.view;
        if (view != null) {
            view.hideLoading();
        }
        ParamVerResponse response = (ParamVerResponse) optional.get();
        Business business = Business.INSTANCE;
        Home mHome = business.getMHome();
        // Starts false and becomes true only when a home exists and its version is exactly one
        // below the response's, for example local 12 and response 13; a null home or null version
        // leaves it false.
        boolean homeVersionMatches = false;
        if (mHome != null) {
            Long homeVersion = mHome.getHomeVersion();
            long previousVersion = response.getHomeVersion() - 1L;
            if (homeVersion != null && homeVersion.longValue() == previousVersion) {
                homeVersionMatches = true;
            }
        }
        if (homeVersionMatches) {
            MainDevice mainDevice = business.getMainDevice(string);
            if (mainDevice != null) {
                // When MID is not cached, nothing is written or saved, yet the view still shows
                // recValue below.
                mainDevice.setRecich(n);
            }
            if (mainDevice != null) {
                consoleSettingsPresenter.limiter.saveMainDevice(mainDevice);
                business.updateMainDevice(mainDevice);
            }
            // A null home from the helper skips only the home save; the device update above has
            // already happened.
            Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
            if (home != null) {
                consoleSettingsPresenter.limiter.saveHome(home);
            }
        } else {
            EventMsg eventMsg = UtilityHelper.createEventMsg("HomeFragment");
            ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME, eventMsg);
        }
        ConsoleSettingsView settingsView = consoleSettingsPresenter.view;
        if (settingsView != null) {
            // Shown even on a version mismatch, where the cached device was left unchanged.
            settingsView.showRecValue(n);
        }
    }
}
