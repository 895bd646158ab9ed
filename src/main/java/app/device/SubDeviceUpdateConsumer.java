/*
 * Applies a successful sub-device change reply from the server to the locally cached home, then
 * refreshes the UI. The constructor chosen fixes kind: 0 for a ServicePresenter applying a
 * sub-device list change, 1 for a DeviceSettingsPresenter updating one sub-device's param, and
 * payload holds the matching request data. Both paths patch local state only if the cached home
 * version is exactly one behind the returned one; otherwise they post UPDATE_HOME so the home is
 * reloaded. Either way the owner's view, when present, is told the change finished.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.request.DeleteSubDeviceInfo;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import app.data.store.LocalDataStore;
import app.device.mvp.ParamUpdateView;
import app.device.mvp.ServiceView;
import app.dispatch2.EventMsgFactory;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import app.base.BasePresenter;
import io.reactivex.functions.Consumer;

public final class SubDeviceUpdateConsumer implements Consumer {
    /**
     * Typed as BasePresenter because it holds either presenter. accept casts it back according to
     * kind, so kind and owner must come from the same constructor.
     */
    public final BasePresenter owner;
    public final int kind;
    public final String mid;
    /**
     * Holds a DeleteSubDeviceInfo for kind 0 and a param string for kind 1.
     */
    public final Object payload;
    public final int index;

    public SubDeviceUpdateConsumer(ServicePresenter owner, String mid, DeleteSubDeviceInfo payload, int index) {
        this.kind = 0;
        this.owner = owner;
        this.mid = mid;
        this.payload = payload;
        this.index = index;
    }

    public SubDeviceUpdateConsumer(DeviceSettingsPresenter owner, String mid, int index, String payload) {
        this.kind = 1;
        this.owner = owner;
        this.mid = mid;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public final void accept(Object o) {
        switch (this.kind) {
            case 0: {
                ServicePresenter servicePresenter = (ServicePresenter)this.owner;
                String MID = this.mid;
                DeleteSubDeviceInfo deleteSubDevice = (DeleteSubDeviceInfo)this.payload;
                int index = this.index;
                Optional optional = (Optional)o;
                ServiceView view = (ServiceView)servicePresenter.view;
                if (view != null) {
                    view.hideLoading();
                }

                boolean flag;
                // Apply the change locally only when the cached home is exactly one version behind the server's.
                ParamVerResponse homeVersion = (ParamVerResponse)optional.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                if (mHome != null) {
                    Long cachedVersion = mHome.getHomeVersion();
                    // For example, server version 42 and cached 41 give 42 - 1 == 41, so flag is
                    // true. A cached 40, or a missing cached version, gives false.
                    if (cachedVersion != null && (homeVersion.getHomeVersion() - (long)1) == cachedVersion.longValue()) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else {
                    flag = false;
                }

                if (flag) {
                    MainDevice mainDevice = business.getMainDevice(MID);
                    if (mainDevice != null) {
                        // The list size is read once. Each returned sub-device is written into the
                        // main device before the one at index is removed.
                        int length = deleteSubDevice.getResultSubDevices().size();

                        for(int i = 0; i < length; ++i) {
                            SubDevice subDevice = deleteSubDevice.getResultSubDevices().get(i);
                            mainDevice.setSubDevice(subDevice);
                        }

                        mainDevice.removeSubDevice(MID, index);
                        // The updated device is stored both in the in-memory Business state and in
                        // LocalDataStore.
                        Business.INSTANCE.updateMainDevice(mainDevice);
                        LocalDataStore.saveDevice(mainDevice);
                    }

                    // Moving the cached version up to the server's keeps the next one-step
                    // comparison in step with the server.
                    Business.INSTANCE.updateCurrentHomeParamVer(homeVersion.getHomeVersion());
                    EventMsg msg = new EventMsg();
                    msg.setMode("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                } else {
                    // When the versions don't line up, the local copy is not patched; a full home
                    // update for HomeFragment is requested instead.
                    EventMsg updateHomeMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(updateHomeMsg, Action.UPDATE_HOME, updateHomeMsg);
                }

                ServiceView serviceView = (ServiceView)servicePresenter.view;
                if (serviceView != null) {
                    // Runs whether or not the local patch was applied.
                    serviceView.onSubDeviceChanged();
                }

                return;
            }
            default: {
                DeviceSettingsPresenter presenter = (DeviceSettingsPresenter)this.owner;
                String MID = this.mid;
                int index = this.index;
                String param = (String)this.payload;
                Optional optional = (Optional)o;
                ParamUpdateView view = (ParamUpdateView)presenter.view;
                if (view != null) {
                    view.hideLoading();
                }

                ParamVerResponse response = (ParamVerResponse)optional.get();
                Business biz = Business.INSTANCE;
                boolean isLatest;
                versionCheck: {
                    Home home = biz.getMHome();
                    if (home != null) {
                        Long localVer = home.getHomeVersion();
                        // Same rule as kind 0: response 42 counts as latest only when the local
                        // home version is 41. A null home or null version falls through to false.
                        long newVer = response.getHomeVersion() - (long)1;
                        if (localVer != null && localVer.longValue() == newVer) {
                            isLatest = true;
                            break versionCheck;
                        }
                    }

                    isLatest = false;
                }

                if (isLatest) {
                    MainDevice mainDevice = biz.getMainDevice(MID);
                    // The sub-device is looked up by MID and index and gets the new param. The
                    // main device is updated only when both were found.
                    SubDevice dev = biz.getSubDevice(MID, index);
                    if (dev != null) {
                        dev.setParam(param);
                    }

                    if (mainDevice != null && dev != null) {
                        mainDevice.setSubDevice(dev);
                        presenter.loader.updateDevice(mainDevice);
                        biz.updateMainDevice(mainDevice);
                    }

                    // The param version update goes through UtilityHelper, which returns the home
                    // to hand to the loader. A null result skips that step.
                    Home updatedHome = UtilityHelper.updateParamVerAndGetHome(response, biz);
                    if (updatedHome != null) {
                        presenter.loader.updateHome(updatedHome);
                    }

                    EventMsg multiMsg = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(multiMsg, Action.UPDATE_HOME_FRAGMENT, multiMsg);
                } else {
                    EventMsg updateHomeMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(updateHomeMsg, Action.UPDATE_HOME, updateHomeMsg);
                }

                ParamUpdateView paramView = presenter.view;
                if (paramView != null) {
                    paramView.onParamUpdated();
                }

                return;
            }
        }
    }
}
