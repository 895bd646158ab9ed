/*
 * Handles the server's reply to a rename request as an RxJava success callback. The constructor
 * captures a presenter, the renamed bean, the new name, an extra model object and a kind, and
 * accept branches on the kind. Each branch first hides the view's progress. It then compares the
 * reply's home version with the locally held one. When the local version is exactly one lower, the
 * cached main device and home are patched in place, dispatched, and an UPDATE_HOME_FRAGMENT
 * message is posted; otherwise an UPDATE_HOME message is posted to HomeFragment. In both cases the
 * view is then told the rename finished.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.BleAutoDeviceBean;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import app.device.mvp.BindSubDeviceView;
import app.device.mvp.BleAutoDeviceView;
import app.dispatch2.EventMsgFactory;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import app.device.callback.DeviceHomeDispatcher;
import app.base.BasePresenter;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

/**
 * Success handler for a rename. Kind 0 renames a BLE auto device; any other kind renames a
 * sub-device. model holds a DeviceHomeDispatcher for kind 0 and the param string otherwise.
 */
public final class DeviceUpdateHandler implements Consumer {
    /**
     * Selects the branch in accept. The casts of presenter, bean and model there must match the
     * kind the caller passed, or accept fails with a ClassCastException.
     */
    public final int kind;
    public final BasePresenter presenter;
    public final Object bean;
    public final String name;
    public final Object model;

    @Override
    public final void accept(Object obj) {
        int kind = this.kind;

        switch(kind) {
            case 0: {
                BleDevicePresenter vdPresenter = (BleDevicePresenter)this.presenter;
                BleAutoDeviceBean currentAutoDevice = (BleAutoDeviceBean)this.bean;
                String STR = this.name;
                DeviceHomeDispatcher model = (DeviceHomeDispatcher)this.model;
                Optional optR = (Optional)obj;

                // Each check throws if its captured value is null, before any view or cache change
                // happens.
                Intrinsics.checkNotNullParameter(vdPresenter, "this$0");
                Intrinsics.checkNotNullParameter(currentAutoDevice, "$bean");
                Intrinsics.checkNotNullParameter(STR, "$name");
                Intrinsics.checkNotNullParameter(model, "$model");

                BleAutoDeviceView bleView = (BleAutoDeviceView)vdPresenter.view;
                if (bleView != null) {
                    bleView.hideProgress();
                }

                ParamVerResponse vr = (ParamVerResponse)optR.get();
                EventMsg eventMsg;

                Business business = Business.INSTANCE;

                Home home = business.getMHome();

                // The cached home is patched only when the home exists, carries a version, and
                // that version is exactly one below the reply's. For example, local 41 and reply
                // 42 give 42 - 1 = 41, a match. A reply of 43 does not match, so the else branch
                // requests a refresh instead.
                boolean versionMatches = false;
                if (home != null) {
                    Long latestHomeVer = home.getHomeVersion();
                    long newVarVersion = vr.getHomeVersion() - 1L;
                    // The null check comes first because latestHomeVer is a boxed Long, and
                    // comparing it with a long unboxes it.
                    if (latestHomeVer != null && newVarVersion == latestHomeVer) {
                        versionMatches = true;
                    }
                }

                if (versionMatches) {
                    // The hub is looked up by the BLE bean's mid, and the new name is written to
                    // that main device, not to the bean itself. If no main device has that mid,
                    // neither the rename nor the device dispatch happens.
                    MainDevice tmpHub = business.getMainDevice(currentAutoDevice.getMid());

                    if (tmpHub != null) {
                        tmpHub.setName(STR);
                    }

                    if (tmpHub != null) {
                        model.dispatchDevice(tmpHub);
                        business.updateMainDevice(tmpHub);
                    }

                    // The reply's version goes through UtilityHelper. Only a non-null returned
                    // home is dispatched.
                    Home newHome = UtilityHelper.updateParamVerAndGetHome(vr, business);

                    if (newHome != null) {
                        model.dispatchHome(newHome);
                    }

                    eventMsg = EventMsgFactory.createModeMsg("multi");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME_FRAGMENT, eventMsg);
                } else {
                    EventMsg targetMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(targetMsg, Action.UPDATE_HOME, targetMsg);
                }

                // The view is read again from the presenter instead of reusing bleView. If no view
                // is attached at this point, no rename callback is made.
                bleView = (BleAutoDeviceView)vdPresenter.view;
                if (bleView != null) {
                    bleView.onBleDeviceRenamed(currentAutoDevice, STR);
                }

                break;
            }
            default: {
                // This branch serves every kind other than 0. The model object is the param string
                // to store on the sub-device.
                TokenClientPresenter presenter = (TokenClientPresenter)this.presenter;
                SubDevice subDevice = (SubDevice)this.bean;
                String subDeviceName = this.name;
                String subDeviceParam = (String)this.model;
                Optional subDeviceResponse = (Optional)obj;

                Intrinsics.checkNotNullParameter(presenter, "this$0");
                Intrinsics.checkNotNullParameter(subDevice, "$device");
                Intrinsics.checkNotNullParameter(subDeviceName, "$name");
                Intrinsics.checkNotNullParameter(subDeviceParam, "$param");

                BindSubDeviceView bindSubDeviceView = (BindSubDeviceView)presenter.view;
                if (bindSubDeviceView != null) {
                    bindSubDeviceView.hideProgress();
                }

                ParamVerResponse subDeviceVer = (ParamVerResponse)subDeviceResponse.get();

                Business business = Business.INSTANCE;
                Home home = business.getMHome();
                // Unlike kind 0, this branch requires a current home. checkNotNull throws when
                // none is loaded, and nothing later in the branch runs.
                Intrinsics.checkNotNull(home);

                Long homeVersion = home.getHomeVersion();
                long newHomeVersion = subDeviceVer.getHomeVersion();

                // The same rule as kind 0 applies: local 41 matches only a reply of 42.
                long mNewVersionDiff = newHomeVersion - 1L;

                if (homeVersion != null && homeVersion.longValue() == mNewVersionDiff) {
                    String subDeviceId = subDevice.getMid();

                    Intrinsics.checkNotNull(subDeviceId);

                    MainDevice mainDevice = business.getMainDevice(subDeviceId);

                    if (mainDevice != null) {
                        // The name and param are written to the sub-device only when its main
                        // device is found. setSubDevice then attaches the sub-device to that main
                        // device before it is dispatched and stored.
                        subDevice.setName(subDeviceName);
                        subDevice.setParam(subDeviceParam);
                        mainDevice.setSubDevice(subDevice);
                        presenter.helper.dispatchDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }

                    // This stamps the reply's version, for example 42, onto the current home. That
                    // home is then re-read and must be non-null before it is dispatched.
                    business.updateCurrentHomeParamVer(subDeviceVer.getHomeVersion());
                    DeviceHomeDispatcher dsp = presenter.helper;

                    Home currentHome = business.getMHome();
                    Intrinsics.checkNotNull(currentHome);

                    dsp.dispatchHome(currentHome);

                    EventMsg eventMsg = new EventMsg();
                    eventMsg.setMode("multi");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME_FRAGMENT, eventMsg);
                } else {
                    EventMsg targetMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(targetMsg, Action.UPDATE_HOME, targetMsg);
                }

                bindSubDeviceView = (BindSubDeviceView)presenter.view;
                if (bindSubDeviceView != null) {
                    bindSubDeviceView.onSubDeviceRenamed(subDeviceName);
                }
            }
        }
    }

    /**
     * Captures the values used later by accept. No checks run here, so null or mismatched
     * arguments surface only when accept runs.
     */
    public DeviceUpdateHandler(final BasePresenter presenter, final Object bean, final String name, final Object model, final int kind) {
        this.kind = kind;
        this.presenter = presenter;
        this.bean = bean;
        this.name = name;
        this.model = model;
    }

}
