/*
 * Takes the outcome of three device requests and picks the role by kind. Kind 0 takes a
 * DeviceConfigPresenter rename success. It patches the named main device and the home only when
 * the versions line up, then reports the saved name to the screen. Kind 1 takes a
 * DeviceNetworkPresenter error and gives the view the ids the request used. Any other kind takes a
 * BLE attribute write. It stores the new attribute list on the main device or on a sub-device,
 * then posts BLE_RECEIVER_ATTRIBUTE_SUC. Owner and the three args are cast per kind, so each
 * constructor call must pass objects of the types its kind reads.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.BleDeviceInfo;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.service.BleService;

import java.io.Serializable;
import java.util.ArrayList;

import app.device.mvp.DeviceConfigView;
import app.device.mvp.DeviceNetworkView;
import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import app.device.callback.DeviceHomeDispatcher;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import io.reactivex.functions.Consumer;

public final class DeviceRenameResultConsumer implements Consumer {

    /**
     * Set once at construction. It decides how owner and the three args are cast.
     */
    public final int kind;
    public final Object owner;
    public final Serializable firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    /**
     * Arguments go in the order owner, first, second, third, kind. firstArg is Serializable, which
     * both the String mid of kinds 0 and 1 and the attribute ArrayList of the BLE path satisfy.
     */
    public DeviceRenameResultConsumer(Object obj, Serializable obj2, Object obj3, Object obj4, int i) {
        this.kind = i;
        this.owner = obj;
        this.firstArg = obj2;
        this.secondArg = obj3;
        this.thirdArg = obj4;
    }

    @Override
    public final void accept(Object p1) {
        switch (this.kind) {
            case 0: {
                DeviceConfigPresenter deviceConfigPresenter = (DeviceConfigPresenter) this.owner;
                String mID = (String) this.firstArg;
                String name = (String) this.secondArg;
                DeviceHomeDispatcher homeDeviceModel = (DeviceHomeDispatcher) this.thirdArg;
                Optional e = (Optional) p1;
                // This cast requires the presenter's attached view to be a DeviceConfigView.
                DeviceConfigView deviceConfigView = (DeviceConfigView) deviceConfigPresenter.view;
                if (deviceConfigView != null) {
                    deviceConfigView.hideLoading();
                }
                ParamVerResponse paramVerResponse = (ParamVerResponse) e.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                // the local home may only be patched when it is exactly one version behind the server
                boolean z = false;
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    // Example: the server answers with home version 12. The device is patched
                    // locally only if the cached home is at 11.
                    long expectedVersion = paramVerResponse.getHomeVersion() - 1L;
                    if (homeVersion != null && homeVersion.longValue() == expectedVersion) {
                        z = true;
                    }
                }
                if (z) {
                    MainDevice mainDevice = business.getMainDevice(mID);
                    if (mainDevice != null) {
                        mainDevice.setName(name);
                    }
                    if (mainDevice != null) {
                        // The model is told about the renamed device before Business's in-memory
                        // copy is replaced.
                        homeDeviceModel.dispatchDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    Home updatedHomeVersion = UtilityHelper.updateParamVerAndGetHome(paramVerResponse, business);
                    if (updatedHomeVersion != null) {
                        // Only a non-null home from the helper is passed on to the model.
                        homeDeviceModel.dispatchHome(updatedHomeVersion);
                    }
                    EventMsg eventMsg = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME_FRAGMENT, eventMsg);
                } else {
                    // A version mismatch or a missing home means the home screen reloads
                    // everything instead of being patched.
                    EventMsg eventMsg2 = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(eventMsg2, Action.UPDATE_HOME, eventMsg2);
                }
                DeviceConfigView deviceConfigView2 = (DeviceConfigView) deviceConfigPresenter.view;
                if (deviceConfigView2 != null) {
                    // Reached on both branches, so the screen learns the save succeeded even when
                    // only a reload was requested.
                    deviceConfigView2.onDeviceSaved(mID, name);
                    return;
                }
                return;
            }
            case 1: {
                DeviceNetworkPresenter deviceNetworkPresenter = (DeviceNetworkPresenter) this.owner;
                String mID2 = (String) this.firstArg;
                String iotId = (String) this.secondArg;
                String name2 = (String) this.thirdArg;
                // For this kind p1 is the request's error, not a result.
                Throwable error = (Throwable) p1;
                DeviceNetworkView loadingView = (DeviceNetworkView) deviceNetworkPresenter.view;
                if (loadingView != null) {
                    loadingView.hideLoading();
                }
                DeviceNetworkView deviceNetworkView = (DeviceNetworkView) deviceNetworkPresenter.view;
                if (deviceNetworkView != null) {
                    // The ids and name go back to the view so it can tie the failure to that
                    // device.
                    deviceNetworkView.onDeviceError(mID2, iotId, name2);
                }
                // An ApiException supplies its own display message. Other errors are logged and
                // shown as the generic unknown-error text.
                if (error instanceof ApiException) {
                    DeviceNetworkView deviceNetworkView2 = (DeviceNetworkView) deviceNetworkPresenter.view;
                    if (deviceNetworkView2 != null) {
                        deviceNetworkView2.showError(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, deviceNetworkPresenter.tag);
                    DeviceNetworkView deviceNetworkView3 = (DeviceNetworkView) deviceNetworkPresenter.view;
                    if (deviceNetworkView3 != null) {
                        deviceNetworkView3.showError(TextManager.Companion.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            default: {
                BleDeviceInfo.AppDevice appDevice = (BleDeviceInfo.AppDevice) this.owner;
                ArrayList arrayList = (ArrayList) this.firstArg;
                BleService bleService = (BleService) this.secondArg;
                BleDeviceInfo bleDeviceInfo = (BleDeviceInfo) this.thirdArg;
                // The Optional's value is never read here. The callback firing is what triggers
                // the local update.
                Optional optional = (Optional) p1;
                Business business2 = Business.INSTANCE;
                String mid = appDevice.getMid();
                // A null mid is passed on as a non-null key.
                MainDevice mainDevice2 = business2.getMainDevice(mid == null ? "" : mid);
                // Address 0 stores the attributes on the main device itself. Any other address
                // targets the sub-device at that address under the same mid.
                if (appDevice.getAddr() == 0) {
                    if (mainDevice2 != null) {
                        mainDevice2.setAttributeKv(arrayList);
                        bleService.deviceModel.saveMainDevice(mainDevice2);
                        business2.updateMainDevice(mainDevice2);
                    }
                } else {
                    SubDevice subDevice = business2.getSubDevice(appDevice.getMid(), appDevice.getAddr());
                    // The update happens only if both the main device and the sub-device are
                    // cached. Otherwise nothing is stored, but the event below is still posted.
                    if (!(mainDevice2 == null || subDevice == null)) {
                        subDevice.setAttributeKv(arrayList);
                        mainDevice2.setSubDevice(subDevice);
                        bleService.deviceModel.saveMainDevice(mainDevice2);
                        business2.updateMainDevice(mainDevice2);
                    }
                }
                // Posted on every call, tagged with the BLE device's did. data1 carries the device
                // info and data2 is always FALSE.
                EventMsg eventMsg3 = new EventMsg();
                eventMsg3.setTarget(bleDeviceInfo.getDid());
                eventMsg3.setAction(Action.BLE_RECEIVER_ATTRIBUTE_SUC);
                eventMsg3.setData1(bleDeviceInfo);
                eventMsg3.setData2(Boolean.FALSE);
                BleService.postToBus(eventMsg3);
                return;
            }
        }
    }
}
