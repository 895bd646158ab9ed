/*
 * Runs after a param write returns a ParamVerResponse. Each branch updates the device cached in
 * Business and compares the local home version with the server's. When they are in step, it
 * applies the response to the home and posts UPDATE_HOME_FRAGMENT on a "multi" message; otherwise
 * it posts UPDATE_HOME to HomeFragment. Kinds other than 0 also report changes through the
 * connector's subscriptions and finish by calling connector.sendParam with the device's did and
 * the callback.
 */
package app.device;

import android.os.Parcelable;
import app.dispatch2.EventMsgFactory;
import app.text.BleDeviceConnector;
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
import io.reactivex.functions.Consumer;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Three success handlers chosen by kind. Kind 0 stores a sub-device param and style for
 * SubDeviceCommandPresenter. Kind 1 stores a sub-device param for BleDeviceConnector. Any other
 * value does the same for a main device. The style slot holds the style string for kind 0 and the
 * BleDeviceConnector otherwise. owner holds the presenter or the result callback.
 */
public final class ParamCallbackConsumer implements Consumer {
    public final int kind;
    public final Parcelable device;
    public final String param;
    public final Object style;
    public final Object owner;

    /**
     * Arguments are device, param, style slot, owner and kind, and their types must fit the kind
     * as accept casts them. For example, kind 1 needs a SubDevice, a BleDeviceConnector and a
     * Function2.
     */
    public ParamCallbackConsumer(Parcelable parcelable, String string, Object object, Object object2, int n) {
        this.kind = n;
        this.device = parcelable;
        this.param = string;
        this.style = object;
        this.owner = object2;
    }

    @Override
    public final void accept(Object object) {
        // Each branch only ever clears this flag, so it stays true only when Business has a home
        // whose version is exactly one below the response's.
        boolean homeVersionMatches = true;
        switch (this.kind) {
            case 0: {
                SubDevice subDevice = (SubDevice) this.device;
                String param = this.param;
                String style = (String) this.style;
                SubDeviceCommandPresenter presenter = (SubDeviceCommandPresenter) this.owner;
                Optional optional = (Optional) object;
                Intrinsics.checkNotNullParameter(subDevice, "$device");
                Intrinsics.checkNotNullParameter(param, "$param");
                Intrinsics.checkNotNullParameter(style, "$style");
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                ParamVerResponse response = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    // In step means the server's home version is one above the local one: local 7
                    // with response 8 matches, while response 9 or a null local version does not.
                    long previousVersion = response.getHomeVersion() - 1L;
                    if (homeVersion == null || homeVersion.longValue() != previousVersion) {
                        homeVersionMatches = false;
                    }
                } else {
                    homeVersionMatches = false;
                }
                if (homeVersionMatches) {
                    String mid = subDevice.getMid();
                    // A null mid is looked up as the empty string. If no main device is found, the
                    // param and style are not written to the sub-device at all.
                    MainDevice mainDevice = business.getMainDevice(mid == null ? "" : mid);
                    if (mainDevice != null) {
                        subDevice.setParam(param);
                        subDevice.setStyle(style);
                        mainDevice.setSubDevice(subDevice);
                        // Saved through the presenter's executor and then pushed into Business, so
                        // the persisted and in-memory copies carry the same sub-device.
                        presenter.executor.saveMainDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    // Only on a version match is the home updated from the response through
                    // UtilityHelper; a null result skips the save, but the event is still posted.
                    Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
                    if (home != null) {
                        presenter.executor.saveHome(home);
                    }
                    EventMsg eventMsg = EventMsgFactory.newEventMsg("multi");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME_FRAGMENT, eventMsg);
                } else {
                    // When the versions are out of step, no device or home is written, and
                    // HomeFragment is asked for a full UPDATE_HOME instead.
                    EventMsg eventMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME, eventMsg);
                }
                return;
            }
            case 1: {
                SubDevice device = (SubDevice) this.device;
                String param = this.param;
                BleDeviceConnector connector = (BleDeviceConnector) this.style;
                Function2 callback = (Function2) this.owner;
                Optional optional = (Optional) object;
                Intrinsics.checkNotNullParameter(device, "$device");
                Intrinsics.checkNotNullParameter(param, "$param");
                Intrinsics.checkNotNullParameter(connector, "this$0");
                Intrinsics.checkNotNullParameter(callback, "$callback");
                Business business = Business.INSTANCE;
                String mid = device.getMid();
                // Both the main-device and the sub-device lookups use the passed device's mid,
                // which must be non-null or checkNotNull throws.
                Intrinsics.checkNotNull(mid);
                MainDevice mainDevice = business.getMainDevice(mid);
                String subMid = device.getMid();
                Intrinsics.checkNotNull(subMid);
                // The sub-device is looked up again in Business by mid and addr, so the edits
                // below go to the cached instance rather than the passed one.
                SubDevice subDevice = business.getSubDevice(subMid, device.getAddr());
                ParamVerResponse response = (ParamVerResponse) optional.get();
                if (subDevice != null) {
                    subDevice.setParam(param);
                }
                if (subDevice != null) {
                    Long paramVersion = response.getParamVersion();
                    // A null param version in the response keeps the sub-device's existing
                    // version.
                    subDevice.setParamVersion(paramVersion == null ? subDevice.getParamVersion() : paramVersion);
                }
                // Subscribers and Business hear of the change only when both the main device and
                // its sub-device were found.
                if (mainDevice != null && subDevice != null) {
                    mainDevice.setSubDevice(subDevice);
                    connector.subscriptions.onDeviceChanged(mainDevice);
                    business.updateMainDevice(mainDevice);
                }
                // Unlike kind 0, the device cache is updated before the version check, so a
                // mismatch still leaves the new param in Business.
                Home mHome = business.getMHome();
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    long previousVersion = response.getHomeVersion() - 1L;
                    if (homeVersion == null || homeVersion.longValue() != previousVersion) {
                        homeVersionMatches = false;
                    }
                } else {
                    homeVersionMatches = false;
                }
                if (homeVersionMatches) {
                    Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
                    if (home != null) {
                        connector.subscriptions.onHomeChanged(home);
                    }
                    EventMsg eventMsg = EventMsgFactory.newEventMsg("multi");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME_FRAGMENT, eventMsg);
                } else {
                    EventMsg eventMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME, eventMsg);
                }
                // The param is sent to the device by did after the bookkeeping, on both paths; the
                // callback is handed to sendParam and not called here.
                connector.sendParam(device.getDid(), callback);
                return;
            }
            default: {
                MainDevice device = (MainDevice) this.device;
                String param = this.param;
                BleDeviceConnector connector = (BleDeviceConnector) this.style;
                Function2 callback = (Function2) this.owner;
                Optional optional = (Optional) object;
                Intrinsics.checkNotNullParameter(device, "$device");
                Intrinsics.checkNotNullParameter(param, "$param");
                Intrinsics.checkNotNullParameter(connector, "this$0");
                Intrinsics.checkNotNullParameter(callback, "$callback");
                Business business = Business.INSTANCE;
                // Edits go to the main device cached in Business under the passed device's mid;
                // the passed instance supplies only mid and did.
                MainDevice mainDevice = business.getMainDevice(device.getMid());
                ParamVerResponse response = (ParamVerResponse) optional.get();
                if (mainDevice != null) {
                    mainDevice.setParam(param);
                }
                if (mainDevice != null) {
                    // A null param version leaves the cached one unchanged. onDeviceChanged and
                    // updateMainDevice run only when the device was found.
                    if (response.getParamVersion() != null) {
                        mainDevice.setParamVersion(response.getParamVersion());
                    }
                    connector.subscriptions.onDeviceChanged(mainDevice);
                    business.updateMainDevice(mainDevice);
                }
                Home mHome = business.getMHome();
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    long previousVersion = response.getHomeVersion() - 1L;
                    if (homeVersion == null || homeVersion.longValue() != previousVersion) {
                        homeVersionMatches = false;
                    }
                } else {
                    homeVersionMatches = false;
                }
                if (homeVersionMatches) {
                    Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
                    if (home != null) {
                        connector.subscriptions.onHomeChanged(home);
                    }
                    EventMsg eventMsg = EventMsgFactory.newEventMsg("multi");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME_FRAGMENT, eventMsg);
                } else {
                    EventMsg eventMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME, eventMsg);
                }
                // As in kind 1, sendParam runs whether or not the home version matched.
                connector.sendParam(device.getDid(), callback);
                return;
            }
        }
    }
}
