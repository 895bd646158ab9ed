/*
 * Handles the server's reply after a sub-device parameter change. It checks whether the cached
 * home is exactly one version behind the reply. If so, it writes the new parameter into the cached
 * devices and persists them; otherwise it asks the home screen to reload. Each branch then
 * finishes the UI flow on its own presenter, and the BLE-plan branch may hand off to a BLE sync
 * first. MID, sub-device id and parameter are captured at construction and only read in accept.
 */
package app.device;

import app.device.mvp.BackActionListener;
import app.device.mvp.ParamUpdateView;
import app.dispatch2.EventMsgFactory;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import app.base.BasePresenter;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

/**
 * Applies a parameter-version response to the cached home. The constructor picks both the branch
 * and the owner type: 1 for TimerPresenter, 0 for BlePlanPresenter. accept casts
 * owner by branch, so the two must stay paired.
 */
public final class DeviceParamUpdater implements Consumer {
    /**
     * Fixed by whichever constructor ran. It chooses the switch arm in accept, and with it the
     * cast applied to owner.
     */
    public final int branch;
    /**
     * Main-device id, used to look up both the main device and the sub-device in Business.
     */
    public final String mid;
    public final int subId;

    /**
     * New parameter string, written to the sub-device only when the version check passes.
     */
    public final String param;
    public final BasePresenter owner;
    public DeviceParamUpdater(TimerPresenter ctx, String mid, int devId, String payload) {
        this.branch = 1;
        this.owner = ctx;
        this.mid = mid;
        this.subId = devId;
        this.param = payload;
    }
    public DeviceParamUpdater(String mid, int devId, String payload, BlePlanPresenter ctx) {
        this.branch = 0;
        this.mid = mid;
        this.subId = devId;
        this.param = payload;
        this.owner = ctx;
    }
    @Override
    public final void accept(Object obj) {
        int branch = this.branch;
        // Stays false when there is no cached home, so a missing home takes the reload path.
        boolean versionMatches = false;
        int matched = 0;
        switch (branch) {
            case 0:
                String MID = this.mid;
                int subDeviceId = this.subId;
                String newParam = this.param;
                BlePlanPresenter presenter = (BlePlanPresenter) this.owner;
                Optional response = (Optional) obj;
                Intrinsics.checkNotNullParameter(MID, "$MID");
                Intrinsics.checkNotNullParameter(newParam, "$param");
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                Business business = Business.INSTANCE;
                MainDevice mainDevice = business.getMainDevice(MID);
                SubDevice subDevice = business.getSubDevice(MID, subDeviceId);
                ParamVerResponse paramVerResponse = (ParamVerResponse) response.get();
                Home mHome = business.getMHome();
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    // The reply carries the home version after the change, so a cache exactly one
                    // behind means no other edit happened in between. Example: with cache 41 and
                    // reply 42, 42 - 1 = 41 matches and the local copy is patched. With cache 40
                    // it does not match, and the home is reloaded instead.
                    long expectedVersion = paramVerResponse.getHomeVersion() - 1;
                    // A null cached version also counts as a mismatch.
                    if (homeVersion != null && homeVersion.longValue() == expectedVersion) {
                        versionMatches = true;
                    } else {
                        versionMatches = false;
                    }
                }
                if (versionMatches) {
                    if (subDevice != null) {
                        subDevice.setParam(newParam);
                    }
                    // The main device is saved and republished only when both lookups succeeded.
                    // If only the sub-device was found, setParam changes that object but the
                    // device records are not persisted.
                    if (!(mainDevice == null || subDevice == null)) {
                        mainDevice.setSubDevice(subDevice);
                        presenter.lock.saveMainDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    // The home version is updated from the reply whether or not the device lookups
                    // succeeded. The home is saved only if the helper returns one.
                    Home updateHomeVersion = UtilityHelper.updateParamVerAndGetHome(paramVerResponse, business);
                    if (updateHomeVersion != null) {
                        presenter.lock.saveHome(updateHomeVersion);
                    }
                    EventMsg msg = EventMsgFactory.createMsg("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                } else {
                    // On a version mismatch, local device state is left untouched and the home
                    // fragment is asked to fetch fresh data.
                    EventMsg createTargetMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(createTargetMsg, Action.UPDATE_HOME, createTargetMsg);
                }
                boolean isMainModel = false;
                // BLE sync is started only for a main device with model code 0 whose sub-device
                // Business reports as BLE. Every other case, including missing devices, ends the
                // flow here by hiding loading and reporting completion.
                if (mainDevice != null && mainDevice.getModelCode() == 0) {
                    isMainModel = true;
                }
                if (!isMainModel || subDevice == null || !business.isBleDevice(subDevice.getPcode(), subDevice.getModelCode())) {
                    ParamUpdateView paramUpdateView = (ParamUpdateView) presenter.view;
                    if (paramUpdateView != null) {
                        paramUpdateView.hideLoading();
                    }
                    ParamUpdateView paramUpdateView2 = (ParamUpdateView) presenter.view;
                    if (paramUpdateView2 != null) {
                        paramUpdateView2.onComplete();
                    }
                } else {
                    // This path skips hideLoading and onComplete.
                    presenter.startBleSync(subDevice, new ViewDetachAction(presenter));
                }
                return;
            default:
                TimerPresenter paramPresenter = (TimerPresenter) this.owner;
                String MID2 = this.mid;
                int subDeviceId2 = this.subId;
                String newParam2 = this.param;
                Optional response2 = (Optional) obj;
                Intrinsics.checkNotNullParameter(paramPresenter, "this$0");
                Intrinsics.checkNotNullParameter(MID2, "$MID");
                Intrinsics.checkNotNullParameter(newParam2, "$param");
                // Unlike branch 0, this branch hides loading before any cache work. It also looks
                // up the devices only after the version matches.
                BackActionListener backActionListener = paramPresenter.view;
                if (backActionListener != null) {
                    backActionListener.hideLoading();
                }
                ParamVerResponse paramVerResponse2 = (ParamVerResponse) response2.get();
                Business business2 = Business.INSTANCE;
                Home mHome2 = business2.getMHome();
                if (mHome2 != null) {
                    Long homeVersion3 = mHome2.getHomeVersion();
                    long expectedVersion2 = paramVerResponse2.getHomeVersion() - 1;
                    if (homeVersion3 != null && homeVersion3.longValue() == expectedVersion2) {
                        matched = 1;
                    }
                }
                if (matched != 0) {
                    MainDevice mainDevice2 = business2.getMainDevice(MID2);
                    SubDevice subDevice2 = business2.getSubDevice(MID2, subDeviceId2);
                    if (subDevice2 != null) {
                        subDevice2.setParam(newParam2);
                    }
                    if (!(mainDevice2 == null || subDevice2 == null)) {
                        mainDevice2.setSubDevice(subDevice2);
                        paramPresenter.repository.saveMainDevice(mainDevice2);
                        business2.updateMainDevice(mainDevice2);
                    }
                    Home updateHomeVersion2 = UtilityHelper.updateParamVerAndGetHome(paramVerResponse2, business2);
                    if (updateHomeVersion2 != null) {
                        paramPresenter.repository.saveHome(updateHomeVersion2);
                    }
                    EventMsg msg2 = EventMsgFactory.createMsg("multi");
                    ViewUtilsKt.setActionAndPost(msg2, Action.UPDATE_HOME_FRAGMENT, msg2);
                } else {
                    EventMsg createTargetMsg2 = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(createTargetMsg2, Action.UPDATE_HOME, createTargetMsg2);
                }
                // The timer flow ends by navigating back after either version outcome.
                BackActionListener backActionListener2 = paramPresenter.view;
                if (backActionListener2 != null) {
                    backActionListener2.onBack();
                    return;
                }
                return;
        }
    }
}
