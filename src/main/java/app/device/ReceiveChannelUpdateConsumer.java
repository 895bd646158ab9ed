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
 * Handles the server reply to a receive-channel (recich) change on main device mid. It uses the
 * same version rule as the sub-device consumers.
 */
public final class ReceiveChannelUpdateConsumer implements Consumer {
    public ReceiveChannelUpdateConsumer(BacklightPresenter owner, String mid, int receiveChannel) {
        this.owner = owner;
        this.mid = mid;
        this.receiveChannel = receiveChannel;
    }

    @Override
    public final void accept(Object o) {
        Optional optional = (Optional)o;
        BacklightContract view = owner.view;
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
            long expectedVer = response.getHomeVersion() - 1L;
            if (paramVer != null && paramVer.longValue() == expectedVer) {
                isLatest = true;
            }
        }

        if (isLatest) {
            MainDevice dev = business.getMainDevice(mid);
            if (dev != null) {
                dev.setRecich(receiveChannel);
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

        // Runs on both paths. The view shows the requested channel even when only a full home
        // reload was posted.
        BacklightContract backlightView = owner.view;
        if (backlightView != null) {
            backlightView.updateRecich(receiveChannel);
        }

    }

    public final String mid;
    public final int receiveChannel;
    public final BacklightPresenter owner;
}
