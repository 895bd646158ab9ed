/*
 * Success handlers for settings writes. Each param branch ends the view's loading and compares the
 * response's home version with the one cached in Business. On a match it updates and persists the
 * device and home and posts UPDATE_HOME_FRAGMENT; on a mismatch it posts UPDATE_HOME to
 * HomeFragment. Type 1 instead records the model version when the check result is true. It then
 * subscribes to GlobalModelUtils.reinitialize, whose results go to two BoolResultHandler instances
 * bound to the view's lifecycle.
 */
package app.device;

import app.device.mvp.ParamUpdateView;
import app.dispatch2.EventMsgFactory;
import app.text.PreferenceDelegate;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.RxScheduler;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.RecDeviceModelResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.utils.GlobalModelUtils;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Observable;
import com.uber.autodispose.ObservableSubscribeProxy;
import app.base.BaseView;

/**
 * One Consumer serving three callbacks chosen by type. Type 0 stores a sub-device param through
 * ConsoleSettingsPresenter. Type 1 handles the device-model version check for AppSettingsPresenter. Any
 * other value stores a main-device param through DeviceSettingsPresenter. The casts in accept only
 * work if owner, target and param hold the types that branch expects.
 */
public final class ParamUpdateConsumer implements Consumer {
    public final int type;
    public final Object owner;
    public final Object target;
    public final Object param;

    /**
     * General constructor with arguments owner, target, param and type, where each type expects
     * its own field types. For example, type 1 takes the RecDeviceModelResponse as owner and the
     * presenter as target.
     */
    public ParamUpdateConsumer(Object object, Object object2, Object object3, int n) {
        this.type = n;
        this.owner = object;
        this.target = object2;
        this.param = object3;
    }

    /**
     * Fixes type 2, so accept takes its default branch. Here param holds the MID and target holds
     * the param string, which is the order the default branch reads them back in.
     */
    public ParamUpdateConsumer(DeviceSettingsPresenter deviceSettingsPresenter, String string, String string2) {
        this.type = 2;
        this.owner = deviceSettingsPresenter;
        this.param = string;
        this.target = string2;
    }

    @Override
    public final void accept(Object object) {
        // Each param branch only ever clears this flag; it stays true when the cached home version
        // is exactly one below the response's, for example 20 and 21.
        boolean homeVersionMatches = true;
        switch (this.type) {
            case 0: {
                ConsoleSettingsPresenter presenter = (ConsoleSettingsPresenter) this.owner;
                SubDevice device = (SubDevice) this.target;
                String param = (String) this.param;
                Optional optional = (Optional) object;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                Intrinsics.checkNotNullParameter(device, "$device");
                Intrinsics.checkNotNullParameter(param, "$param");
                BaseView view = presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                // Loading ends before the response is unwrapped, so the view stops loading even if
                // the later steps throw.
                ParamVerResponse response = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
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
                // Type 0 writes the sub-device on both paths; only the home save and the posted
                // event differ.
                if (homeVersionMatches) {
                    String mid = device.getMid();
                    // A null mid is looked up as the empty string; without a cached main device
                    // the param is not applied.
                    MainDevice mainDevice = business.getMainDevice(mid != null ? mid : "");
                    if (mainDevice != null) {
                        device.setParam(param);
                        mainDevice.setSubDevice(device);
                        presenter.limiter.saveMainDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    // The returned home, when non-null, is persisted through limiter; a null
                    // return skips the save, but the event is still posted.
                    Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
                    if (home != null) {
                        presenter.limiter.saveHome(home);
                    }
                    EventMsg eventMsg = EventMsgFactory.newEventMsg("multi");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME_FRAGMENT, eventMsg);
                } else {
                    // On a mismatch the home is saved as it currently stands in Business, without
                    // applying the response, and HomeFragment is asked for a full UPDATE_HOME.
                    String mid = device.getMid();
                    MainDevice mainDevice = business.getMainDevice(mid != null ? mid : "");
                    if (mainDevice != null) {
                        device.setParam(param);
                        mainDevice.setSubDevice(device);
                        presenter.limiter.saveMainDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    Home currentHome = business.getMHome();
                    if (currentHome != null) {
                        presenter.limiter.saveHome(currentHome);
                    }
                    EventMsg eventMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME, eventMsg);
                }
                // Notified after the event is posted, on either path.
                app.device.mvp.ConsoleSettingsView settingsView = presenter.view;
                if (settingsView != null) {
                    settingsView.onDeviceParamUpdated();
                }
                return;
            }
            case 1: {
                // In this branch the emitted object is the Boolean result of the version check,
                // not an Optional.
                RecDeviceModelResponse response = (RecDeviceModelResponse) this.owner;
                AppSettingsPresenter presenter = (AppSettingsPresenter) this.target;
                PreferenceDelegate modelVerDelegate = (PreferenceDelegate) this.param;
                Boolean result = (Boolean) object;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                Intrinsics.checkNotNullParameter(modelVerDelegate, "$modelVer$delegate");
                Intrinsics.checkNotNullExpressionValue(result, "result");
                // The model version is stored only when the result is true; the reinitialization
                // below runs either way.
                if (result) {
                    String version = response.getVersion();
                    modelVerDelegate.setValue(AppSettingsPresenter.properties[4], version);
                }
                Observable observable = GlobalModelUtils.reinitialize().compose(RxScheduler.INSTANCE.Obs_local_io_main());
                BaseView view = presenter.view;
                // The view must be attached, or checkNotNull throws before the reinitialize stream
                // is subscribed; the subscription is disposed with the view's lifecycle.
                Intrinsics.checkNotNull(view);
                ((ObservableSubscribeProxy) observable.as(view.bindToLifecycle()))
                        .subscribe(new BoolResultHandler(presenter, 0), new BoolResultHandler(presenter, 1));
                return;
            }
            default: {
                DeviceSettingsPresenter presenter = (DeviceSettingsPresenter) this.owner;
                // Read back crosswise to match the three-argument constructor: param holds the MID
                // and target holds the new param value.
                String mid = (String) this.param;
                String param = (String) this.target;
                Optional optional = (Optional) object;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                Intrinsics.checkNotNullParameter(mid, "$MID");
                Intrinsics.checkNotNullParameter(param, "$param");
                BaseView view = presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                ParamVerResponse response = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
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
                // Unlike type 0, a mismatch here leaves the main device unchanged and only asks
                // HomeFragment to reload.
                if (homeVersionMatches) {
                    MainDevice mainDevice = business.getMainDevice(mid);
                    if (mainDevice != null) {
                        mainDevice.setParam(param);
                    }
                    if (mainDevice != null) {
                        presenter.loader.saveMainDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
                    if (home != null) {
                        presenter.loader.saveHome(home);
                    }
                    EventMsg eventMsg = EventMsgFactory.newEventMsg("multi");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME_FRAGMENT, eventMsg);
                } else {
                    EventMsg eventMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME, eventMsg);
                }
                // The view is notified on both paths, after the refresh event has been posted.
                ParamUpdateView paramUpdateView = presenter.view;
                if (paramUpdateView != null) {
                    paramUpdateView.onParamUpdated();
                }
                return;
            }
        }
    }
}
