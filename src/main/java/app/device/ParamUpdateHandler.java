/*
 * Handles a successful parameter-version response after a device parameter was saved, in one of
 * three variants chosen by kind. Each variant reads a ParamVerResponse from the Optional and
 * compares versions. When the service's home version is exactly one above the cached Business
 * home, the new param is written into the cached device if one is found, pushed to the owner's
 * helper and to Business, and the result of UtilityHelper.updateParamVerAndGetHome is forwarded
 * before a multi UPDATE_HOME_FRAGMENT event is posted. Otherwise only an UPDATE_HOME event to
 * HomeFragment is posted. Kind 1 and the default variant also hide loading first and notify their
 * view at the end.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import app.device.mvp.BacklightContract;
import app.device.mvp.SensorSettingsView;
import app.dispatch2.EventMsgFactory;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

/**
 * One class covers several callbacks, and the meaning of target, param and owner depends on kind.
 * Kind 0: SubDevice, param, SubDeviceStatusPresenter. Kind 1: BacklightPresenter (the sensor list's settings presenter), MID, param. Any other kind:
 * SubDevice, param, SubDeviceModel.
 */
public final class ParamUpdateHandler implements Consumer {
    /**
     * Selects the branch in accept: 0 and 1 have their own cases, and any other value, including
     * the 2 set by the three-argument constructor, takes the default case.
     */
    public final int kind;
    public final Object target;
    public final Object param;
    public final Object owner;

    /**
     * Argument order is target, param, owner, kind; callers must pass objects that match the casts
     * made for that kind in accept, or a ClassCastException is thrown when the response arrives.
     */
    public ParamUpdateHandler(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.target = obj;
        this.param = obj2;
        this.owner = obj3;
    }

    @Override // consumer.Consumer
    public final void accept(Object obj) {
        int kind = this.kind;
        // Fallback key for the main-device lookup when a sub device has no mid.
        String str = "";
        switch (kind) {
            case 0: {
                final SubDevice device = (SubDevice) this.target;
                final String param = (String) this.param;
                SubDeviceStatusPresenter adapter = (SubDeviceStatusPresenter) this.owner;

                Optional resp = (Optional) obj;

                Intrinsics.checkNotNullParameter(device, "$device");
                Intrinsics.checkNotNullParameter(param, "$param");
                Intrinsics.checkNotNullParameter(adapter, "this$0");

                // The response must be present: paramVerResponse is dereferenced without a null
                // check.
                Object response = resp.get();
                ParamVerResponse paramVerResponse = (ParamVerResponse) response;

                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                boolean z = false;
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    // Example: a cached home version of 41 and a response version of 42 give 42 -
                    // 1 = 41, a match, so the local cache is patched; a cached 40, or no cached
                    // home at all, leaves z false and only a home refresh event is posted.
                    Long newVersion = Long.valueOf(paramVerResponse.getHomeVersion() - 1);
                    // Comparing boxed Longs with equals compares their values, and a null cached
                    // version counts as a mismatch.
                    if (homeVersion != null && homeVersion.equals(newVersion)) {
                        z = true;
                    }
                }
                if (z) {
                    String mid = device.getMid();
                    if (mid != null) {
                        str = mid;
                    }
                    // Kind 0 stores the param on the sub device and reattaches it to its main
                    // device; if no main device is cached under that mid, the device cache is left
                    // as it is, but the param version is still applied.
                    MainDevice mainDevice = business.getMainDevice(str);
                    if (mainDevice != null) {
                        device.setParam(param);
                        mainDevice.setSubDevice(device);
                        adapter.requestQueue.updateDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    Home updatedHome = UtilityHelper.updateParamVerAndGetHome(paramVerResponse, business);
                    if (updatedHome != null) {
                        adapter.requestQueue.updateHome(updatedHome);
                    }
                    EventMsg msg = EventMsgFactory.createMsg("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                } else {
                    EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                }

                // Kind 0 neither hides loading nor calls back any view.
                break;
            }
            case 1: {
                BacklightPresenter presenter = (BacklightPresenter) this.target;
                // In this variant param holds the main device id and owner holds the new parameter
                // string.
                final String MID = (String) this.param;
                final String param = (String) this.owner;

                Optional resp = (Optional) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                Intrinsics.checkNotNullParameter(MID, "$MID");
                Intrinsics.checkNotNullParameter(param, "$param");
                BacklightContract view = (BacklightContract) presenter.view;
                if (view != null) {
                    ((BacklightContract) view).hideLoading();
                }
                Object response = resp.get();
                ParamVerResponse paramVerResponse = (ParamVerResponse) response;
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                boolean z = false;
                if (mHome != null) {
                    Home home = mHome;
                    Long homeVersion = home.getHomeVersion();
                    Long newVersion = Long.valueOf(paramVerResponse.getHomeVersion() - 1);
                    if (homeVersion != null && homeVersion.equals(newVersion)) {
                        z = true;
                    }
                }
                if (z) {
                    MainDevice mainDevice = business.getMainDevice(MID);
                    if (mainDevice != null) {

                        // Kind 1 writes the param onto the main device itself, not onto a sub
                        // device.
                        mainDevice.setParam(param);

                    }
                    if (mainDevice != null) {
                        presenter.requestHelper.updateDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }

                    Home updatedHome = UtilityHelper.updateParamVerAndGetHome(paramVerResponse, business);
                    if (updatedHome != null) {
                        presenter.requestHelper.updateHome(updatedHome);
                    }
                    EventMsg msg = EventMsgFactory.createMsg("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                } else {
                    EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                }

                // onParamsUpdated runs on both the matching and the mismatching version path.
                BacklightContract view2 = (BacklightContract) presenter.view;
                if (view2 != null) {
                    view2.onParamsUpdated();
                }
                break;
            }
            default: {
                // Default variant: owner is the SubDeviceModel, and updates go through its
                // getDisposables() object instead of a request helper.
                SubDeviceModel model = (SubDeviceModel) this.owner;
                SubDevice device = (SubDevice) this.target;
                final String param = (String) this.param;

                Optional resp = (Optional) obj;

                Intrinsics.checkNotNullParameter(model, "this$0");
                Intrinsics.checkNotNullParameter(device, "$device");
                Intrinsics.checkNotNullParameter(param, "$param");
                SensorSettingsView view = (SensorSettingsView) model.view;
                if (view != null) {
                    view.hideLoading();
                }
                Object response = resp.get();
                ParamVerResponse paramVerResponse = (ParamVerResponse) response;
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                boolean z = false;
                if (mHome != null) {
                    Home home = mHome;
                    Long homeVersion = home.getHomeVersion();
                    Long newVersion = Long.valueOf(paramVerResponse.getHomeVersion() - 1);
                    if (homeVersion != null && homeVersion.equals(newVersion)) {
                        z = true;
                    }
                }
                if (z) {
                    String mid = device.getMid();
                    if (mid != null) {
                        str = mid;
                    }
                    MainDevice mainDevice = business.getMainDevice(str);
                    if (mainDevice != null) {

                        device.setParam(param);

                        mainDevice.setSubDevice(device);
                    }
                    if (mainDevice != null) {
                        model.getDisposables().onDeviceChanged(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    Home updatedHome = UtilityHelper.updateParamVerAndGetHome(paramVerResponse, business);
                    if (updatedHome != null) {
                        model.getDisposables().onHomeChanged(updatedHome);
                    }
                    EventMsg msg = EventMsgFactory.createMsg("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                } else {
                    EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                }
                // refreshDevice runs whether the local cache was patched or only a refresh event
                // was posted.
                SensorSettingsView view2 = (SensorSettingsView) model.view;
                if (view2 != null) {
                    view2.refreshDevice();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Takes its arguments in model, device, param order, unlike the general constructor, and maps
     * them onto the same fields with kind fixed to 2.
     */
    public ParamUpdateHandler(SubDeviceModel model, SubDevice device, String param) {
        this.kind = 2;
        this.owner = model;
        this.target = device;
        this.param = param;
    }
}
