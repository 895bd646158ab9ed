/*
 * Applies the server's answer to a device change and starts a network broadcast. Each accept
 * branch first hides the view's loading state, then unwraps a ParamVerResponse from the Optional
 * and tests whether the response's home version is exactly one above the cached Home's version. On
 * a match it patches the cached main device and home in place; otherwise it posts UPDATE_HOME on a
 * "HomeFragment" message instead. The view, if still attached, is then told the change succeeded.
 * subscribe builds a BroadcastSender from two referenced codes, stores it on the presenter and
 * starts it.
 */
package app.ui2;



import app.broadcast.ApSettingsCode;
import app.broadcast.BroadcastDataCode;
import app.data.store.LocalDataStore;
import app.device.DeviceActionPresenter;
import app.device.DeviceNetworkPresenter;
import app.device.DeviceParamPresenter;
import app.device.UpgradePresenter;
import app.device.mvp.DeviceSettingsView;
import app.device.mvp.SettingsView;
import app.device.mvp.TariffSettingView;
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

import kotlin.jvm.internal.Ref.ObjectRef;


import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

/**
 * One callback type shared by several call sites. accept() branches on kind: 2 renames a sub
 * device, 3 saves a parameter through UpgradePresenter, and any other value saves one through
 * DeviceParamPresenter. subscribe() ignores kind and casts the three fields its own way, so
 * constructor arguments must match the method that will be called.
 */
public final class UpdateDispatcher implements ObservableOnSubscribe, Consumer {
    /**
     * Presenter the result is applied to: DeviceActionPresenter, UpgradePresenter or
     * DeviceParamPresenter in accept, DeviceNetworkPresenter in subscribe.
     */
    public final Object receiver;
    /**
     * SubDevice for kind 2, a main device mid string for the other accept kinds, an ObjectRef in
     * subscribe.
     */
    public final Object firstArg;
    /**
     * New name for kind 2, parameter string for other kinds, an ObjectRef in subscribe.
     */
    public final Object secondArg;
    /**
     * Selects the accept branch; subscribe never reads it.
     */
    public final int kind;

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 2:
                DeviceActionPresenter deviceActionPresenter = (DeviceActionPresenter) this.receiver;
                SubDevice subDevice = (SubDevice) this.firstArg;
                String name = (String) this.secondArg;
                // obj is the value delivered to this Consumer and must be an Optional holding a
                // ParamVerResponse in every branch.
                Optional optional = (Optional) obj;
                SettingsView settingsView = (SettingsView) deviceActionPresenter.view;
                if (settingsView != null) {
                    settingsView.hideLoading();
                }
                ParamVerResponse paramVerResponse = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();

                // Starts true and is cleared when there is no cached home, its version is null, or
                // it differs from the response version minus one. Example: cached 41 and response
                // 42 gives 42 - 1 = 41, a match; cached 40 and response 42 does not match.
                boolean isNextVersion = true;
                if (mHome == null) {
                    isNextVersion = false;
                } else {
                    Long homeVersion = mHome.getHomeVersion();
                    long versionStep = 1;
                    long previousVersion = paramVerResponse.getHomeVersion() - versionStep;

                    if (homeVersion == null || homeVersion.longValue() != previousVersion) {
                        isNextVersion = false;
                    }
                }
                if (isNextVersion) {
                    String mid = subDevice.getMid();
                    // A null mid becomes an empty string so getMainDevice never receives null.
                    if (mid == null) {
                        mid = "";
                    }
                    MainDevice mainDevice = business.getMainDevice(mid);
                    // The rename is applied only if the parent main device is cached: the sub
                    // device gets the new name and is set back on its main device, which then goes
                    // to the request gate and to Business.
                    if (mainDevice != null) {
                        subDevice.setName(name);
                        mainDevice.setSubDevice(subDevice);
                        deviceActionPresenter.requestGate.updateDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    // Runs even when no main device was found; a null Home from UtilityHelper
                    // skips the gate update.
                    Home updateHomeVersion = UtilityHelper.updateParamVerAndGetHome(paramVerResponse, business);
                    if (updateHomeVersion != null) {
                        deviceActionPresenter.requestGate.updateHome(updateHomeVersion);
                    }
                    EventMsg multiMsg = EventMsgFactory.createMsg("multi");
                    ViewUtilsKt.setActionAndPost(multiMsg, Action.UPDATE_HOME_FRAGMENT, multiMsg);
                    SettingsView settingsView2 = (SettingsView) deviceActionPresenter.view;
                    if (settingsView2 != null) {
                        // Both the matching and the fallback paths report the rename with the
                        // requested name, whether or not local state was changed.
                        settingsView2.onRenamed(name);
                        return;
                    }
                    return;
                }
                // Reached when versions are not consecutive or no home is cached: local copies are
                // left untouched and only an UPDATE_HOME action is posted.
                EventMsg createTargetMsg = UtilityHelper.createEventMsg("HomeFragment");
                ViewUtilsKt.setActionAndPost(createTargetMsg, Action.UPDATE_HOME, createTargetMsg);
                SettingsView settingsView22 = (SettingsView) deviceActionPresenter.view;
                if (settingsView22 != null) {
                    settingsView22.onRenamed(name);
                    return;
                }
                return;
            case 3:
                // Same version test as kind 2, but firstArg is already the main device mid, so no
                // null substitution happens before lookup.
                UpgradePresenter upgradePresenter = (UpgradePresenter) this.receiver;
                String deviceMid = (String) this.firstArg;
                String paramValue = (String) this.secondArg;
                Optional optional2 = (Optional) obj;
                DeviceSettingsView deviceSettingsView = upgradePresenter.view;
                if (deviceSettingsView != null) {
                    deviceSettingsView.hideLoading();
                }
                ParamVerResponse paramVerResponse2 = (ParamVerResponse) optional2.get();
                Business business2 = Business.INSTANCE;
                Home mHome2 = business2.getMHome();

                boolean isNextVersion2 = true;
                if (mHome2 == null) {
                    isNextVersion2 = false;
                } else {
                    Long homeVersion2 = mHome2.getHomeVersion();
                    long versionStep2 = 1;
                    long previousVersion2 = paramVerResponse2.getHomeVersion() - versionStep2;

                    if (homeVersion2 == null || homeVersion2.longValue() != previousVersion2) {
                        isNextVersion2 = false;
                    }
                }
                if (isNextVersion2) {
                    MainDevice mainDevice2 = business2.getMainDevice(deviceMid);
                    if (mainDevice2 != null) {
                        mainDevice2.setParam(paramValue);
                    }
                    // With a found device the parameter is set, saved through
                    // LocalDataStore.saveDevice and pushed to Business; with none, both steps are
                    // skipped.
                    if (mainDevice2 != null) {
                        LocalDataStore.saveDevice(mainDevice2);
                        business2.updateMainDevice(mainDevice2);
                    }
                    Home updateHomeVersion2 = UtilityHelper.updateParamVerAndGetHome(paramVerResponse2, business2);
                    if (updateHomeVersion2 != null) {
                        // The updated home goes to the presenter's subject via onHomeChanged
                        // rather than to a request gate.
                        upgradePresenter.getSubject().onHomeChanged(updateHomeVersion2);
                    }
                    EventMsg multiMsg2 = EventMsgFactory.createMsg("multi");
                    ViewUtilsKt.setActionAndPost(multiMsg2, Action.UPDATE_HOME_FRAGMENT, multiMsg2);
                    DeviceSettingsView deviceSettingsView2 = upgradePresenter.view;
                    if (deviceSettingsView2 != null) {
                        deviceSettingsView2.onParamUpdated();
                        return;
                    }
                    return;
                }
                EventMsg createTargetMsg2 = UtilityHelper.createEventMsg("HomeFragment");
                ViewUtilsKt.setActionAndPost(createTargetMsg2, Action.UPDATE_HOME, createTargetMsg2);
                DeviceSettingsView deviceSettingsView3 = upgradePresenter.view;
                if (deviceSettingsView3 != null) {
                    deviceSettingsView3.onParamUpdated();
                    return;
                }
                return;
            default:
                // Every kind other than 2 and 3 lands here, including 0 and 1.
                DeviceParamPresenter deviceParamPresenter = (DeviceParamPresenter) this.receiver;
                String tariffMid = (String) this.firstArg;
                String tariffParam = (String) this.secondArg;
                Optional optional3 = (Optional) obj;
                TariffSettingView tariffSettingView = (TariffSettingView) deviceParamPresenter.view;
                if (tariffSettingView != null) {
                    tariffSettingView.hideLoading();
                }
                ParamVerResponse paramVerResponse3 = (ParamVerResponse) optional3.get();
                Business business3 = Business.INSTANCE;
                Home mHome3 = business3.getMHome();
                boolean isNextVersion3 = true;
                if (mHome3 == null) {
                    isNextVersion3 = false;
                } else {
                    Long homeVersion3 = mHome3.getHomeVersion();
                    long versionStep3 = 1;
                    long previousVersion3 = paramVerResponse3.getHomeVersion() - versionStep3;
                    if (homeVersion3 == null || homeVersion3.longValue() != previousVersion3) {
                        isNextVersion3 = false;
                    }
                }
                // On a match this branch posts no event; unlike the other branches both outcomes
                // fall through to one onParamSaved call.
                if (isNextVersion3) {
                    MainDevice mainDevice3 = business3.getMainDevice(tariffMid);
                    if (mainDevice3 != null) {
                        mainDevice3.setParam(tariffParam);
                    }
                    if (mainDevice3 != null) {
                        // The device and the updated home are both saved through the presenter's
                        // requestHelper.
                        deviceParamPresenter.requestHelper.saveDevice(mainDevice3);
                        business3.updateMainDevice(mainDevice3);
                    }
                    Home updateHomeVersion3 = UtilityHelper.updateParamVerAndGetHome(paramVerResponse3, business3);
                    if (updateHomeVersion3 != null) {
                        deviceParamPresenter.requestHelper.saveHome(updateHomeVersion3);
                    }
                } else {
                    EventMsg createTargetMsg3 = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(createTargetMsg3, Action.UPDATE_HOME, createTargetMsg3);
                }
                TariffSettingView tariffSettingView2 = (TariffSettingView) deviceParamPresenter.view;
                if (tariffSettingView2 != null) {
                    tariffSettingView2.onParamSaved();
                    return;
                }
                return;
        }
    }

    @Override
    public final void subscribe(ObservableEmitter emitter) {
        // Here receiver, firstArg and secondArg must be a DeviceNetworkPresenter and two ObjectRef refs
        // whose a fields hold an ApSettingsCode and a BroadcastDataCode.
        DeviceNetworkPresenter deviceNetworkPresenter = (DeviceNetworkPresenter) this.receiver;
        ObjectRef multiCastDataRef = (ObjectRef) this.firstArg;
        ObjectRef broadCastDataRef = (ObjectRef) this.secondArg;
        // The sender is an inner instance bound to this presenter and is stored on the presenter
        // before start(), so the field already holds it while the thread runs.
        DeviceNetworkPresenter.BroadcastSender broadcastThread = deviceNetworkPresenter.new BroadcastSender((ApSettingsCode) multiCastDataRef.element, (BroadcastDataCode) broadCastDataRef.element);
        deviceNetworkPresenter.broadcastThread = broadcastThread;
        broadcastThread.start();
    }

    /**
     * Arguments land in receiver, firstArg and secondArg in order; kind is not checked, so callers
     * pick the branch by value alone.
     */
    public UpdateDispatcher(Object firstPapearg, Object secondPapearg, Object thirdOPtionalparge, int kind) {
        this.kind = kind;
        this.receiver = firstPapearg;
        this.firstArg = secondPapearg;
        this.secondArg = thirdOPtionalparge;
    }
}
