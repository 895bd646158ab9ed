/*
 * An RxJava Consumer whose kind picks one of nine branches (cases 1 to 8 plus default), each
 * reading first, second and third as that branch's own arguments. Kind 1 copies a BLE device's
 * attribute list into a sub-device and stores it. Kind 6 turns an error into a message for the
 * home view. Every other branch receives a ParamVerResponse wrapped in Optional after a device
 * change and compares its home version with the cached one. When the server version is exactly one
 * ahead, the branch applies the change locally, stores it and posts UPDATE_HOME_FRAGMENT;
 * otherwise it posts UPDATE_HOME and leaves local state as it was.
 */
package app.ui2;



import app.device.AttributeReportPresenter;
import app.device.DeviceActionPresenter;
import app.device.ConsoleSettingsPresenter;
import app.device.DeviceStylePresenter;
import app.device.DeviceBackgroundPresenter;
import app.device.HomeTabPresenter;
import app.device.SubDeviceCommandPresenter;
import app.device.SubDeviceModel;
import app.device.SubDeviceParamPresenter;
import app.device.mvp.BackgroundPickListener;
import app.device.mvp.BleDeviceView;
import app.device.mvp.ConsoleSettingsView;
import app.device.mvp.DeviceStyleView;
import app.device.mvp.HomeView;
import app.device.mvp.SettingsView;
import app.device.mvp.SubDeviceParamView;
import app.device.mvp.SensorSettingsView;
import app.dispatch2.EventMsgFactory;
import app.helpers.AppUtils;
import app.text.TextManager;
import app.ui.adapter.ViewUtilsKt;
import app.ui.adapter.UtilityHelper;
import app.base.BaseView;
import io.reactivex.functions.Consumer;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.BleDeviceInfo;
import com.lorrotor.homgar.bean.DeviceAttribute;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import java.util.ArrayList;
import java.util.Objects;

/**
 * accept() branches on kind. The three fields are cast to different types per kind, so a kind
 * that does not match the stored objects fails with ClassCastException.
 */
public final class DeviceUpdateHandler implements Consumer {
    /**
     * Any value other than 1 to 8, including 0 or a negative number, reaches the default branch,
     * which renames a sub-device.
     */
    public final int kind;
    /**
     * Meaning depends on kind: for kind 1 these are SubDevice, BleDeviceInfo and
     * AttributeReportPresenter; for kind 6 they are the error-location list, a location string and
     * HomeTabPresenter; for most other kinds they are a presenter, a device and the new value.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Kind is the last parameter even though it decides how the three objects before it are cast.
     */
    public DeviceUpdateHandler(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * The emitted value is ignored by kind 1, must be a Throwable for kind 6 and an Optional
     * holding a ParamVerResponse for every other kind; each branch returns when it is done.
     */
    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 1: {
                // Kind 1: the sub-device's attributes are replaced from the BLE info, the
                // sub-device is placed back into its main device, and the main device is saved
                // through the presenter cache and then updated in Business.
                SubDevice sub = (SubDevice) first;
                BleDeviceInfo bleDeviceInfo = (BleDeviceInfo) second;
                AttributeReportPresenter presenter = (AttributeReportPresenter) third;
                Business business = Business.INSTANCE;
                String mid = sub.getMid();
                // A null mid is passed as an empty string; if no main device is found, nothing is
                // written, but the view is still notified.
                MainDevice mainDevice = business.getMainDevice(mid != null ? mid : "");
                if (mainDevice != null) {
                    ArrayList<DeviceAttribute> attributeList = bleDeviceInfo.getAttributeList();
                    // Throws NullPointerException when the BLE info carries no attribute list, so
                    // nothing is written and the view callback is skipped.
                    Objects.requireNonNull(attributeList);
                    sub.setAttributeKv(attributeList);
                    mainDevice.setSubDevice(sub);
                    presenter.cache.saveMainDevice(mainDevice);
                    business.updateMainDevice(mainDevice);
                }
                BleDeviceView view = presenter.view;
                if (view != null) {
                    // Reports true even when no main device was found and nothing was stored.
                    view.onAttributesUpdated(true);
                }
                return;
            }
            case 2: {
                // Kind 2: applies a new param string to a sub-device once the server has accepted
                // it.
                SubDeviceParamPresenter presenter = (SubDeviceParamPresenter) first;
                SubDevice device = (SubDevice) second;
                String param = (String) third;
                Optional optional = (Optional) value;
                BaseView baseView = presenter.view;
                if (baseView != null) {
                    // Loading is dismissed before the response is read, so it goes away even if a
                    // later step throws.
                    baseView.dismissLoading();
                }
                ParamVerResponse response = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                // Changes are applied locally only when the server version directly follows the cached one
                boolean isNextVersion = true;
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    // Worked example: cached version 41 and response version 42 give
                    // previousVersion 41, which matches, so the change is applied; a cached 40, a
                    // null cached version or no home at all sends the flow to the else branch.
                    long previousVersion = response.getHomeVersion() - 1L;
                    if (homeVersion == null || homeVersion.longValue() != previousVersion) {
                        isNextVersion = false;
                    }
                } else {
                    isNextVersion = false;
                }
                // In-sequence path: write the param, reattach the sub-device, save and update the
                // main device, let UtilityHelper advance the home's param version, save the
                // returned home, then post UPDATE_HOME_FRAGMENT on a "multi" message.
                if (isNextVersion) {
                    String mid = device.getMid();
                    MainDevice mainDevice = business.getMainDevice(mid != null ? mid : "");
                    if (mainDevice != null) {
                        device.setParam(param);
                        mainDevice.setSubDevice(device);
                        presenter.executor.saveMainDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
                    if (home != null) {
                        presenter.executor.saveHome(home);
                    }
                    EventMsg msg = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                } else {
                    // Out-of-sequence path: no local model is changed; an UPDATE_HOME message
                    // built for "HomeFragment" is posted instead.
                    EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                }
                SubDeviceParamView view = presenter.view;
                if (view != null) {
                    // The view is notified on both paths.
                    view.onParamUpdated();
                }
                return;
            }
            case 3: {
                // Kind 3 follows the same steps as kind 2 but stores through presenter.requestGate
                // and ends by calling onRenamed with an empty string.
                DeviceActionPresenter presenter = (DeviceActionPresenter) first;
                SubDevice device = (SubDevice) second;
                String param = (String) third;
                Optional optional = (Optional) value;
                BaseView baseView = presenter.view;
                if (baseView != null) {
                    baseView.dismissLoading();
                }
                ParamVerResponse response = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                boolean isNextVersion = true;
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    long previousVersion = response.getHomeVersion() - 1L;
                    if (homeVersion == null || homeVersion.longValue() != previousVersion) {
                        isNextVersion = false;
                    }
                } else {
                    isNextVersion = false;
                }
                if (isNextVersion) {
                    String mid = device.getMid();
                    MainDevice mainDevice = business.getMainDevice(mid == null ? "" : mid);
                    if (mainDevice != null) {
                        device.setParam(param);
                        mainDevice.setSubDevice(device);
                        presenter.requestGate.saveMainDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
                    if (home != null) {
                        presenter.requestGate.saveHome(home);
                    }
                    EventMsg msg = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                } else {
                    EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                }
                SettingsView view = presenter.view;
                if (view != null) {
                    view.onRenamed("");
                }
                return;
            }
            case 4: {
                // Kind 4 sets a main device's style; here the version is advanced directly with
                // updateCurrentHomeParamVer instead of through UtilityHelper.
                DeviceStylePresenter presenter = (DeviceStylePresenter) first;
                MainDevice device = (MainDevice) second;
                String style = (String) third;
                Optional optional = (Optional) value;
                BaseView baseView = presenter.view;
                if (baseView != null) {
                    baseView.dismissLoading();
                }
                ParamVerResponse response = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                boolean isNextVersion = true;
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    long previousVersion = response.getHomeVersion() - 1L;
                    if (homeVersion == null || homeVersion.longValue() != previousVersion) {
                        isNextVersion = false;
                    }
                } else {
                    isNextVersion = false;
                }
                if (isNextVersion) {
                    device.setStyle(style);
                    presenter.eventQuery.saveMainDevice(device);
                    business.updateMainDevice(device);
                    // The version is updated before getMHome is read again, so the home that gets
                    // saved is the one read after the version update.
                    business.updateCurrentHomeParamVer(response.getHomeVersion());
                    Home currentHome = business.getMHome();
                    if (currentHome != null) {
                        presenter.eventQuery.saveHome(currentHome);
                    }
                    EventMsg msg = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                } else {
                    EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                }
                DeviceStyleView view = presenter.view;
                if (view != null) {
                    view.onStyleUpdated();
                }
                return;
            }
            case 5: {
                // Kind 5 sets the param of a main device identified directly by mid, rather than
                // of a sub-device.
                ConsoleSettingsPresenter presenter = (ConsoleSettingsPresenter) first;
                String mid = (String) second;
                String param = (String) third;
                Optional optional = (Optional) value;
                BaseView baseView = presenter.view;
                if (baseView != null) {
                    baseView.dismissLoading();
                }
                ParamVerResponse response = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                boolean isNextVersion = true;
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    long previousVersion = response.getHomeVersion() - 1L;
                    if (homeVersion == null || homeVersion.longValue() != previousVersion) {
                        isNextVersion = false;
                    }
                } else {
                    isNextVersion = false;
                }
                if (isNextVersion) {
                    // Unlike the sub-device branches, mid is passed as given, with no empty-string
                    // substitution for null.
                    MainDevice mainDevice = business.getMainDevice(mid);
                    if (mainDevice != null) {
                        mainDevice.setParam(param);
                    }
                    if (mainDevice != null) {
                        presenter.limiter.saveMainDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
                    if (home != null) {
                        presenter.limiter.saveHome(home);
                    }
                    EventMsg msg = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                } else {
                    EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                }
                ConsoleSettingsView view = presenter.view;
                if (view != null) {
                    view.onParamUpdated();
                }
                return;
            }
            case 6: {
                // Kind 6: failure handler that builds the text shown by HomeView.showError.
                ArrayList<String> errorLocations = (ArrayList<String>) first;
                String locationStr = (String) second;
                HomeTabPresenter presenter = (HomeTabPresenter) third;
                Throwable error = (Throwable) value;
                // Stays empty for errors that are not ApiException and for codes other than 9004
                // and 9007, so the view receives an empty message.
                String message = "";
                if (error instanceof ApiException) {
                    ApiException apiException = (ApiException) error;
                    if (apiException.getCode() == 9004) {
                        message = TextManager.Companion.getErrorCodeText(apiException.getCode());
                    } else if (apiException.getCode() == 9007) {
                        // The failing location is added to the shared list first, so the list
                        // grows across calls that share it and keeps duplicates.
                        errorLocations.add(locationStr);
                        // Join all failed locations with ','
                        int size = errorLocations.size();
                        // Trace: with list [A, B], index 0 appends "A" plus a comma and index 1
                        // appends "B" alone, giving "A,B".
                        for (int index = 0; index < size; index++) {
                            if (index == errorLocations.size() - 1) {
                                message = AppUtils.newBuilderWith(message).append(errorLocations.get(index)).toString();
                            } else {
                                message = AppUtils.appendStringAndChar(AppUtils.newBuilderWith(message), errorLocations.get(index), ',');
                            }
                        }
                        // The joined locations go to errorLocationPref, and then the message is
                        // replaced by the code's generic text for the view.
                        presenter.errorLocationPref.setValue(HomeTabPresenter.propertyRefs[0], message);
                        message = TextManager.Companion.getErrorCodeText(apiException.getCode());
                    }
                }
                HomeView view = presenter.view;
                if (view != null) {
                    view.showError(message);
                }
                return;
            }
            case 7: {
                // Kind 7 follows the same version logic as kind 2 but neither dismisses loading
                // nor calls back any view.
                SubDevice device = (SubDevice) first;
                String param = (String) second;
                SubDeviceCommandPresenter presenter = (SubDeviceCommandPresenter) third;
                Optional optional = (Optional) value;
                ParamVerResponse response = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                boolean isNextVersion = true;
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    long previousVersion = response.getHomeVersion() - 1L;
                    if (homeVersion == null || homeVersion.longValue() != previousVersion) {
                        isNextVersion = false;
                    }
                } else {
                    isNextVersion = false;
                }
                if (isNextVersion) {
                    String mid = device.getMid();
                    MainDevice mainDevice = business.getMainDevice(mid != null ? mid : "");
                    if (mainDevice != null) {
                        device.setParam(param);
                        mainDevice.setSubDevice(device);
                        presenter.executor.saveMainDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
                    if (home != null) {
                        presenter.executor.saveHome(home);
                    }
                    EventMsg msg = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                } else {
                    EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                }
                return;
            }
            case 8: {
                // Kind 8 mirrors kind 4 but hands the device and home to presenter.policy
                // callbacks and notifies a BackgroundPickListener.
                DeviceBackgroundPresenter presenter = (DeviceBackgroundPresenter) first;
                MainDevice device = (MainDevice) second;
                String style = (String) third;
                Optional optional = (Optional) value;
                BaseView baseView = presenter.view;
                if (baseView != null) {
                    baseView.dismissLoading();
                }
                ParamVerResponse response = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                boolean isNextVersion = true;
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    long previousVersion = response.getHomeVersion() - 1L;
                    if (homeVersion == null || homeVersion.longValue() != previousVersion) {
                        isNextVersion = false;
                    }
                } else {
                    isNextVersion = false;
                }
                if (isNextVersion) {
                    device.setStyle(style);
                    presenter.policy.onDeviceChanged(device);
                    business.updateMainDevice(device);
                    business.updateCurrentHomeParamVer(response.getHomeVersion());
                    Home currentHome = business.getMHome();
                    if (currentHome != null) {
                        presenter.policy.onHomeChanged(currentHome);
                    }
                    EventMsg msg = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                } else {
                    EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                }
                BackgroundPickListener view = presenter.view;
                if (view != null) {
                    view.onStyleUpdated();
                }
                return;
            }
            default: {
                // Default branch: renames a sub-device with setName and hands the main device and
                // home to the callbacks returned by getDisposables().
                SubDeviceModel presenter = (SubDeviceModel) first;
                SubDevice device = (SubDevice) second;
                String name = (String) third;
                Optional optional = (Optional) value;
                BaseView baseView = presenter.view;
                if (baseView != null) {
                    baseView.dismissLoading();
                }
                ParamVerResponse response = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                boolean isNextVersion = true;
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    long previousVersion = response.getHomeVersion() - 1L;
                    if (homeVersion == null || homeVersion.longValue() != previousVersion) {
                        isNextVersion = false;
                    }
                } else {
                    isNextVersion = false;
                }
                if (isNextVersion) {
                    String mid = device.getMid();
                    MainDevice mainDevice = business.getMainDevice(mid != null ? mid : "");
                    if (mainDevice != null) {
                        device.setName(name);
                        mainDevice.setSubDevice(device);
                        presenter.getDisposables().onDeviceChanged(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
                    if (home != null) {
                        presenter.getDisposables().onHomeChanged(home);
                    }
                    EventMsg msg = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                } else {
                    EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                }
                SensorSettingsView view = presenter.view;
                if (view != null) {
                    // The requested name is passed even on the out-of-sequence path, where the
                    // local model was left unchanged.
                    view.onNameUpdated(name);
                }
                return;
            }
        }
    }
}
