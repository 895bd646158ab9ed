/*
 * Handles a successful answer to two sub-device changes. Mode 0 is a parameter reset from
 * AddSubDevicePresenter and mode 1 is a sub-device deletion from ControllerSettingsPresenter. Each
 * constructor fixes the mode and stores the matching payload, a SubDevice or a
 * DeleteSubDeviceInfo, so the casts in accept line up. In both branches the cache is patched only
 * when the server's home version is exactly one past the cached one, followed by a multi-mode
 * UPDATE_HOME_FRAGMENT event. Otherwise an UPDATE_HOME event asks the home fragment to reload, and
 * each branch ends by notifying its view.
 */
package app.device;

import app.device.mvp.ControllerSettingsView;
import app.device.mvp.SubDeviceParamView;
import app.dispatch2.EventMsgFactory;
import app.text.Logger;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.request.DeleteSubDeviceInfo;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import kotlin.jvm.internal.Intrinsics;
import app.base.BasePresenter;
import app.base.BaseView;
import io.reactivex.functions.Consumer;

public final class SubDeviceResultConsumer implements Consumer {
    /**
     * Set only by the constructors: 0 for a parameter reset, 1 for a deletion.
     */
    public final int mode;
    public final BasePresenter presenter;
    public final String mid;
    public final int address;
    /**
     * Holds a SubDevice for mode 0 and a DeleteSubDeviceInfo for mode 1.
     */
    public final Object payload;

    @Override
    public final void accept(Object result) {
        int mode = this.mode;
        int matched = 1;
        // Loop counter, used only by the deletion branch.
        int index = 0;
        switch (mode) {
            case 0:
                {
                    AddSubDevicePresenter presenter = (AddSubDevicePresenter) this.presenter;
                    String mid = this.mid;
                    int address = this.address;
                    // Source of the new parameters. Its mid and did are also what the view is told
                    // about.
                    SubDevice sourceDevice = (SubDevice) this.payload;
                    Optional optional = (Optional) result;
                    Intrinsics.checkNotNullParameter(presenter, "this$0");
                    Intrinsics.checkNotNullParameter(mid, "$MID");
                    ParamVerResponse response = (ParamVerResponse) optional.get();
                    Logger logger = Logger.instance;
                    String tag = presenter.tag;
                    logger.getClass();
                    Logger.logError(tag, "resetParam suc");
                    Business business = Business.INSTANCE;
                    Home mHome = business.getMHome();
                    // Local data is only patched when the server is exactly one version ahead.
                    if (mHome != null) {
                        Long homeVersion = mHome.getHomeVersion();
                        // Example: a response homeVersion of 12 gives 11, so only a cached home at
                        // 11 takes the patch path.
                        long expectedVersion = response.getHomeVersion() - 1L;
                        if (homeVersion == null || homeVersion.longValue() != expectedVersion) {
                            matched = 0;
                        }
                    } else {
                        matched = 0;
                    }
                    if (matched != 0) {
                        MainDevice mainDevice = business.getMainDevice(mid);
                        if (mainDevice != null) {
                            // Only the sub device at address changes. It takes the source's param
                            // and is written back into the main device, which then goes to the
                            // updater and to the Business cache. With no cached sub device at that
                            // address, nothing is saved.
                            SubDevice subDevice = business.getSubDevice(mid, address);
                            if (subDevice != null) {
                                subDevice.setParam(sourceDevice.getParam());
                                mainDevice.setSubDevice(subDevice);
                                presenter.updater.updateDevice(mainDevice);
                                business.updateMainDevice(mainDevice);
                            }
                        }
                        // The home update runs whenever the versions matched, even if the device
                        // was not found.
                        Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
                        if (home != null) {
                            presenter.updater.updateHome(home);
                        }
                        // Posted only on the patch path, after the cache holds the patched device.
                        EventMsg msg = EventMsgFactory.createModeMsg("multi");
                        ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                    } else {
                        EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                        ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                    }
                    SubDeviceParamView view = (SubDeviceParamView) presenter.view;
                    if (view != null) {
                        // The view hears of the reset on both paths. It is keyed by the source
                        // device's mid and did, not by the mid and address fields.
                        view.onParamReset(sourceDevice.getMid(), sourceDevice.getDid());
                    }
                    return;
                }
            // Every non-zero mode is handled as a deletion; only the second constructor sets one,
            // and it always sets 1.
            default:
                {
                    ControllerSettingsPresenter presenter = (ControllerSettingsPresenter) this.presenter;
                    String mid = this.mid;
                    DeleteSubDeviceInfo deleteInfo = (DeleteSubDeviceInfo) this.payload;
                    int address = this.address;
                    Optional optional = (Optional) result;
                    Intrinsics.checkNotNullParameter(presenter, "this$0");
                    Intrinsics.checkNotNullParameter(mid, "$MID");
                    Intrinsics.checkNotNullParameter(deleteInfo, "$deleteSubDevice");
                    BaseView view = (ControllerSettingsView) presenter.view;
                    if (view != null) {
                        view.hideLoading();
                    }
                    ParamVerResponse response = (ParamVerResponse) optional.get();
                    Business business = Business.INSTANCE;
                    Home mHome = business.getMHome();
                    if (mHome != null) {
                        long expectedVersion = response.getHomeVersion() - 1L;
                        Long homeVersion = mHome.getHomeVersion();
                        if (homeVersion == null || expectedVersion != homeVersion.longValue()) {
                            matched = 0;
                        }
                    } else {
                        matched = 0;
                    }
                    if (matched != 0) {
                        MainDevice mainDevice = business.getMainDevice(mid);
                        if (mainDevice != null) {
                            // size is read once, so the loop covers the list as it stands here.
                            // Every listed sub device is written into the main device before the
                            // one at address is removed.
                            int size = deleteInfo.getResultSubDevices().size();
                            for (; index < size; index++) {
                                Object resultDevice = deleteInfo.getResultSubDevices().get(index);
                                Intrinsics.checkNotNullExpressionValue(resultDevice, "deleteSubDevice.resultSubDevices[index]");
                                mainDevice.setSubDevice((SubDevice) resultDevice);
                            }
                            // Removal takes the controller's mid and the address of the deleted
                            // sub device.
                            mainDevice.removeSubDevice(mid, address);
                            Business.INSTANCE.updateMainDevice(mainDevice);
                            // The Business cache is updated before the handler hears of the
                            // changed device.
                            presenter.handler.onDeviceChanged(mainDevice);
                        }
                        // Unlike mode 0, the version is set directly from the response, and no
                        // Home is pushed to the handler.
                        Business.INSTANCE.updateCurrentHomeParamVer(response.getHomeVersion());
                        EventMsg msg = new EventMsg();
                        msg.setMode("multi");
                        ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                    } else {
                        EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                        ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                    }
                    ControllerSettingsView checkedView = (ControllerSettingsView) presenter.view;
                    if (checkedView != null) {
                        // Reported on both paths, after the cache and the events have been
                        // handled.
                        checkedView.onSubDeviceDeleted();
                    }
                    return;
                }
        }
    }

    /**
     * Sets mode 0. sourceDevice must be non-null, since accept reads its param, mid and did.
     */
    public SubDeviceResultConsumer(AddSubDevicePresenter presenter, String mid, int address, SubDevice sourceDevice) {
        this.mode = 0;
        this.presenter = presenter;
        this.mid = mid;
        this.address = address;
        this.payload = sourceDevice;
    }

    /**
     * Sets mode 1. Unlike the first constructor, the payload comes before the address.
     */
    public SubDeviceResultConsumer(ControllerSettingsPresenter presenter, String mid, DeleteSubDeviceInfo deleteInfo, int address) {
        this.mode = 1;
        this.presenter = presenter;
        this.mid = mid;
        this.payload = deleteInfo;
        this.address = address;
    }
}
