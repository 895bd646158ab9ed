package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import app.device.mvp.BacklightContract;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import io.reactivex.functions.Consumer;

/**
 * Handles the server reply to a recich change on main device mid. It uses the same version rule as
 * the sub-device consumers.
 */
public final class ReceiveChannelUpdateConsumer implements Consumer {
    public ReceiveChannelUpdateConsumer(BacklightPresenter owner, String mid, int recich) {
        this.owner = owner;
        this.mid = mid;
        this.recich = recich;
    }

    @Override
    public final void accept(Object o) {
        BacklightPresenter owner = this.owner;
        String mid = this.mid;
        int recich = this.recich;

        Optional optional = (Optional)o;
        BacklightContract view = (BacklightContract)owner.view;
        if (view != null) {
            view.hideLoading();
        }

        // Apply the change locally only when the cached home is exactly one version behind the server's.
        ParamVerResponse response = (ParamVerResponse)optional.get();
        Business business = Business.INSTANCE;
        Home home = business.getMHome();
        boolean isLatest = false;
        if (home != null) {
            Long paramVer = home.getHomeVersion();
            // For example, a server version of 10 is applied locally only when the cached version
            // is 9.
            long expectedVer = response.getHomeVersion() - (long) 1;
            if (paramVer != null && paramVer.longValue() == expectedVer) {
                isLatest = true;
            }
        }

        if (isLatest) {
            MainDevice dev = business.getMainDevice(mid);
            if (dev != null) {
                dev.setRecich(recich);
            }

            if (dev != null) {
                owner.requestHelper.updateDevice(dev);
                business.updateMainDevice(dev);
            }
            // Reached only on the in-sync path, so the stored home version advances only there.
            Home updatedHome = UtilityHelper.updateParamVerAndGetHome(response, business);

            if (updatedHome != null) {
                owner.requestHelper.updateHome(updatedHome);
            }
        } else {
            EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
            ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
        }

        // Runs on both paths. The view shows the requested recich even when only a full home
        // reload was posted.
        BacklightContract backlightView = owner.view;
        if (backlightView != null) {
            backlightView.updateRecich(recich);
        }

    }

    public final String mid;
    public final int recich;
    public final BacklightPresenter owner;
}
