/*
 * Handles a successful parameter reset for BleService. It unwraps the ParamVerResponse and checks
 * whether the local home is exactly one version behind the server's. If so, it stores the new
 * parameter version on the sub-device and its main device, saves both and posts
 * UPDATE_HOME_FRAGMENT; otherwise it only posts UPDATE_HOME. sendDpControl is called last, and
 * only when $skipSend is false.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.BleDeviceInfo;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.service.BleService;

import app.text.Logger;

import app.dispatch2.EventMsgFactory;

import app.ui.adapter.UtilityHelper;

import app.ui.adapter.ViewUtilsKt;

import io.reactivex.functions.Consumer;

public final class ResetParamConsumer implements Consumer {
    public final BleDeviceInfo $bleDeviceInfo;
    public final SubDevice $sub;
    public final boolean $skipSend;
    public final BleService this$0;

    @Override
    public final void accept(Object value) {
        Optional optional = (Optional) value;
        ParamVerResponse response = (ParamVerResponse) optional.get();
        Logger.logError(this.this$0.getLogTag(), "resetParam suc");
        Business business = Business.INSTANCE;
        Home mHome = business.getMHome();
        // the local home is exactly one version behind the server's
        boolean isNextVersion;
        if (mHome != null) {
            Long homeVersion = mHome.getHomeVersion();
            // Example: a server homeVersion of 8 gives 7, so only a local version of 7 takes the
            // update branch; a missing home or a null local version takes the refresh branch.
            long previousVersion = response.getHomeVersion() - 1L;
            isNextVersion = homeVersion != null && homeVersion.longValue() == previousVersion;
        } else {
            isNextVersion = false;
        }
        if (isNextVersion) {
            String mid = this.$sub.getMid();
            // A null mid is looked up as the empty string; if no main device matches, only the
            // home is saved.
            MainDevice mainDevice = business.getMainDevice(mid == null ? "" : mid);
            if (mainDevice != null) {
                if (response.getParamVersion() != null) {
                    // A null response version keeps the sub-device's old one; setting it before
                    // setSubDevice lets both saves see the new value.
                    this.$sub.setParamVersion(response.getParamVersion());
                }
                mainDevice.setSubDevice(this.$sub);
                this.this$0.coroutineContext.saveMainDevice(mainDevice);
                business.updateMainDevice(mainDevice);
            }
            Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
            if (home != null) {
                this.this$0.coroutineContext.saveHome(home);
            }
            EventMsg msg = EventMsgFactory.create("multi");
            ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
        } else {
            EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
            ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
        }
        if (!this.$skipSend) {
            Long paramVersion = this.$sub.getParamVersion();
            if (paramVersion != null) {
                paramVersion.longValue();
            }
            BleService.sendDpControl(this.$bleDeviceInfo);
        }
    }

    public ResetParamConsumer(BleService bleService, SubDevice subDevice, BleDeviceInfo bleDeviceInfo) {
        this.this$0 = bleService;
        this.$sub = subDevice;
        this.$skipSend = true;
        this.$bleDeviceInfo = bleDeviceInfo;
    }
}
