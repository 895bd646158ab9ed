/*
 * Routes the results of several asynchronous requests back to their presenters through one RxJava
 * Consumer, where the type code chosen at construction selects the body that runs in accept. Case
 * 2 handles a failed request for a BLE device view. Cases 3 to 5 receive a wrapped
 * ParamVerResponse after a device setting is saved. They patch the device and home cached in
 * Business only when the local home version lines up with the response, and otherwise post a home
 * refresh event; either way they then report the result to the view. The default case stores a
 * model version and reinitializes the global models on the splash view.
 */
package app.async;


import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.RxScheduler;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.RecDeviceModelResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.BleAutoDeviceBean;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.utils.GlobalModelUtils;

import app.data.store.LocalDataStore;
import app.device.BleDevicePresenter;
import app.device.HomeViewConsumer;
import app.device.LanguageUpdatePresenter;
import app.device.SettingsResponseConsumer;
import app.device.SoftUpdatePresenter2;
import app.device.BacklightPresenter;
import app.device.UpgradePresenter;
import app.device.mvp.BacklightContract;
import app.device.mvp.BleAutoDeviceView;
import app.device.mvp.DeviceSettingsView;
import app.device.mvp.LoadingView;
import app.device.mvp.SplashView;
import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import app.text.Logger;
import app.text.PreferenceDelegate;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import io.reactivex.functions.Consumer;
import com.uber.autodispose.ObservableSubscribeProxy;
import app.base.BasePresenter;
import app.base.BaseView;

import java.util.ArrayList;
import io.reactivex.Observable;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

/**
 * One class serves several callbacks. The type field picks the body and fixes what first, second
 * and third must hold. accept handles 2 to 5 and anything else.
 */
public final class DeferredTask implements Consumer {
    /**
     * Read only in accept: 2, 3, 4 and 5 select their own bodies, and every other value, including
     * 0 or a negative one, falls to the default body.
     */
    public final int type;
    /**
     * Per type: 2 expects (BleDevicePresenter, BleAutoDeviceBean, String name) and a Throwable
     * argument. 3 expects (SoftUpdatePresenter2, MID, param), and 4 and 5 expect (UpgradePresenter
     * or BacklightPresenter, MID, name), each with an Optional argument. The default expects
     * (RecDeviceModelResponse, LanguageUpdatePresenter, PreferenceDelegate) and a Boolean. A
     * mismatch fails with ClassCastException when accept casts.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    @Override
    public final void accept(Object obj) {
        switch (this.type) {
            case 2: {
                BasePresenter basePresenter = (BleDevicePresenter) this.first;
                BleAutoDeviceBean bean = (BleAutoDeviceBean) this.second;
                String name = (String) this.third;
                Throwable throwable = (Throwable) obj;
                // The casts above let null through, but these checks throw NullPointerException
                // before any view call, so a missing captured value causes no side effect.
                Intrinsics.checkNotNullParameter(basePresenter, "this$0");
                Intrinsics.checkNotNullParameter(bean, "$bean");
                Intrinsics.checkNotNullParameter(name, "$name");
                // The view is read once and every later use null-checks it, so a detached view
                // skips only the UI calls while the logging below still happens.
                BaseView baseView = basePresenter.view;
                BleAutoDeviceView loadingView = (BleAutoDeviceView) baseView;
                if (loadingView != null) {
                    loadingView.hideLoading();
                }
                BleAutoDeviceView deviceView = (BleAutoDeviceView) baseView;
                if (deviceView != null) {
                    // The device is shown before the error and regardless of its type, so the
                    // screen keeps the bean and name even when the request failed.
                    deviceView.showDevice(bean, name);
                }
                // An ApiException supplies its own display message and is not logged; any other
                // throwable is logged under the presenter's tag and replaced by the localized
                // unknown-error text.
                if (throwable instanceof ApiException) {
                    BleAutoDeviceView apiErrorView = (BleAutoDeviceView) baseView;
                    if (apiErrorView != null) {
                        apiErrorView.showError(((ApiException) throwable).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(throwable, Logger.instance, basePresenter.tag);
                BleAutoDeviceView errorView = (BleAutoDeviceView) baseView;
                if (errorView != null) {
                    TextManager.TextLookup textLookup = TextManager.lookup;
                    StringKey stringKey = StringKey.UNKNOWN_ERROR;
                    textLookup.getClass();
                    errorView.showError(TextManager.TextLookup.getText(stringKey));
                    return;
                }
                return;
            }
            case 3: {
                SoftUpdatePresenter2 presenter = (SoftUpdatePresenter2) this.first;
                String mid = (String) this.second;
                String param = (String) this.third;
                // obj wraps a ParamVerResponse, which is unwrapped only after the loading
                // indicator is hidden.
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                Intrinsics.checkNotNullParameter(mid, "$MID");
                Intrinsics.checkNotNullParameter(param, "$param");
                BaseView baseView = presenter.view;
                LoadingView loadingView = (LoadingView) baseView;
                if (loadingView != null) {
                    loadingView.hideLoading();
                }
                ParamVerResponse response = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                // The local home is current only if its version is exactly one behind the server's
                boolean versionMatches = false;
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    // Example: a cached home at version 7 with a response reporting 8 patches the
                    // cache in place; a cached 6, a null version or no home at all takes the else
                    // branch and only posts UPDATE_HOME to the home fragment.
                    versionMatches = homeVersion != null && homeVersion.longValue() == response.getHomeVersion() - 1L;
                }
                if (versionMatches) {
                    MainDevice mainDevice = business.getMainDevice(mid);
                    if (mainDevice != null) {
                        mainDevice.setParam(param);
                    }
                    // Saving comes after setParam so the stored device includes the new param;
                    // updateMainDevice then puts the patched device back into Business.
                    if (mainDevice != null) {
                        presenter.getScheduler().getClass();
                        LocalDataStore.INSTANCE.getClass();
                        LocalDataStore.saveDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    // If updateParamVerAndGetHome returns null, only the scheduler push is
                    // skipped; the UPDATE_HOME_FRAGMENT event is still posted.
                    Home updatedHome = UtilityHelper.updateParamVerAndGetHome(response, business);
                    if (updatedHome != null) {
                        presenter.getScheduler().updateHome(updatedHome);
                    }
                    EventMsg create = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(create, Action.UPDATE_HOME_FRAGMENT, create);
                } else {
                    EventMsg targetMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(targetMsg, Action.UPDATE_HOME, targetMsg);
                }
                // showParamSaved runs on both branches, so the view reports the saved param
                // whether the cache was patched or a refresh was requested.
                LoadingView resultView = (LoadingView) baseView;
                if (resultView != null) {
                    resultView.showParamSaved(param);
                    return;
                }
                return;
            }
            case 4: {
                // Same flow as case 3, but this case renames the device instead of setting a param
                // and reports through DeviceSettingsView.showName.
                UpgradePresenter presenter = (UpgradePresenter) this.first;
                String mid = (String) this.second;
                String name = (String) this.third;
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                Intrinsics.checkNotNullParameter(mid, "$MID");
                Intrinsics.checkNotNullParameter(name, "$name");
                BaseView baseView = presenter.view;
                DeviceSettingsView deviceSettingsView = (DeviceSettingsView) baseView;
                if (deviceSettingsView != null) {
                    deviceSettingsView.hideLoading();
                }
                ParamVerResponse response = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                boolean versionMatches = false;
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    versionMatches = homeVersion != null && homeVersion.longValue() == response.getHomeVersion() - 1L;
                }
                if (versionMatches) {
                    MainDevice mainDevice = business.getMainDevice(mid);
                    if (mainDevice != null) {
                        mainDevice.setName(name);
                    }
                    SubDevice subDevice = null;
                    if (mainDevice != null) {
                        ArrayList<SubDevice> subDevices = mainDevice.getSubDevices();
                        // A null or empty sub-device list leaves no sub-device to rename.
                        subDevice = subDevices != null && !subDevices.isEmpty() ? subDevices.get(0) : null;
                    }
                    // Only the first sub-device takes the new name; any further sub-devices keep
                    // theirs.
                    if (subDevice != null) {
                        subDevice.setName(name);
                    }
                    if (mainDevice != null) {
                        presenter.getSubject().getClass();
                        LocalDataStore.INSTANCE.getClass();
                        LocalDataStore.saveDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    Home updatedHome = UtilityHelper.updateParamVerAndGetHome(response, business);
                    if (updatedHome != null) {
                        // Unlike case 3, the updated home goes to the presenter's subject rather
                        // than its scheduler.
                        presenter.getSubject().onHomeChanged(updatedHome);
                    }
                    EventMsg create = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(create, Action.UPDATE_HOME_FRAGMENT, create);
                } else {
                    EventMsg targetMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(targetMsg, Action.UPDATE_HOME, targetMsg);
                }
                DeviceSettingsView resultView = (DeviceSettingsView) baseView;
                if (resultView != null) {
                    resultView.showName(name);
                    return;
                }
                return;
            }
            case 5: {
                // Same rename flow as case 4 without the sub-device step, persisting through the
                // presenter's requestHelper instead of LocalDataStore.
                BacklightPresenter presenter = (BacklightPresenter) this.first;
                String mid = (String) this.second;
                String name = (String) this.third;
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                Intrinsics.checkNotNullParameter(mid, "$MID");
                Intrinsics.checkNotNullParameter(name, "$name");
                BaseView baseView = presenter.view;
                BacklightContract backlightContract = (BacklightContract) baseView;
                if (backlightContract != null) {
                    backlightContract.hideLoading();
                }
                ParamVerResponse response = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                boolean versionMatches = false;
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    versionMatches = homeVersion != null && homeVersion.longValue() == response.getHomeVersion() - 1L;
                }
                if (versionMatches) {
                    MainDevice mainDevice = business.getMainDevice(mid);
                    if (mainDevice != null) {
                        mainDevice.setName(name);
                    }
                    if (mainDevice != null) {
                        presenter.requestHelper.saveDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    Home updatedHome = UtilityHelper.updateParamVerAndGetHome(response, business);
                    if (updatedHome != null) {
                        presenter.requestHelper.saveHome(updatedHome);
                    }
                    EventMsg create = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(create, Action.UPDATE_HOME_FRAGMENT, create);
                } else {
                    EventMsg targetMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(targetMsg, Action.UPDATE_HOME, targetMsg);
                }
                BacklightContract resultView = (BacklightContract) baseView;
                if (resultView != null) {
                    resultView.showName(name);
                    return;
                }
                return;
            }
            default: {
                RecDeviceModelResponse recDeviceModelResponse = (RecDeviceModelResponse) this.first;
                LanguageUpdatePresenter languageUpdatePresenter = (LanguageUpdatePresenter) this.second;
                PreferenceDelegate preferenceDelegate = (PreferenceDelegate) this.third;
                Boolean result = (Boolean) obj;
                KProperty<Object>[] properties = LanguageUpdatePresenter.$$delegatedProperties;
                Intrinsics.checkNotNullParameter(languageUpdatePresenter, "this$0");
                Intrinsics.checkNotNullParameter(preferenceDelegate, "$modelVer$delegate");
                Intrinsics.checkNotNullExpressionValue(result, "result");
                // Only true stores the new model version, but the reinitialization below runs for
                // both true and false.
                if (result.booleanValue()) {
                    String version = recDeviceModelResponse.getVersion();
                    // setValue is given the first entry of LanguageUpdatePresenter's delegated
                    // properties as the property being set.
                    KProperty<Object> property = LanguageUpdatePresenter.$$delegatedProperties[0];
                    preferenceDelegate.setValue(property, version);
                }
                Observable observable = GlobalModelUtils.reinitialize().compose(RxScheduler.INSTANCE.Obs_local_io_main());
                BaseView baseView = languageUpdatePresenter.view;
                // Unlike the other cases, the view must be present here: checkNotNull throws if
                // the presenter's view is null. The subscription is bound to the SplashView
                // lifecycle through AutoDispose, with HomeViewConsumer receiving items and
                // SettingsResponseConsumer receiving errors.
                Intrinsics.checkNotNull(baseView);
                ((ObservableSubscribeProxy) observable.as(((SplashView) baseView).bindLifecycle())).subscribe(new HomeViewConsumer(languageUpdatePresenter, 1), new SettingsResponseConsumer(languageUpdatePresenter, 1));
                return;
            }
        }
    }

    /**
     * Arguments come in field order with the type code last; nothing is checked here, so a wrong
     * combination surfaces only when accept runs.
     */
    public DeferredTask(Object first, Object second, Object third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
