/*
 * Handles the results of server requests for several device screens in one RxJava Consumer, with
 * type choosing the branch. Cases 0 to 6 take a ParamVerResponse after a rename or parameter
 * change. When the cached home is exactly one version behind the server, they apply the change
 * locally through Business, a presenter helper or LocalDataStore and UtilityHelper, then post
 * UPDATE_HOME_FRAGMENT; otherwise they post UPDATE_HOME to HomeFragment. Each case then tells its
 * view. Case 7 stores an uploaded log value and the agreement version, then runs a callback. The
 * default branch turns a weather request error into a view message.
 */
package app.device;


import app.device.callback.DeviceHomeDispatcher;
import app.data.store.LocalDataStore;
import app.device.mvp.BacklightContract;
import app.device.mvp.BleAutoDeviceView;
import app.device.mvp.ConsoleSettingsView;
import app.device.mvp.HomeView;
import app.device.mvp.LoadingView;
import app.device.mvp.SecondSensorCorrectionView;
import app.device.mvp.SubDeviceParamView;
import app.device.mvp.WeatherView;
import app.device.mvp.LanguageUpdateView;
import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import app.helpers.AppUtils;
import app.text.Logger;
import app.text.PreferenceDelegate;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import app.util.ExceptionUtil;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import app.base.BasePresenter;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.LogResponse;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.BleAutoDeviceBean;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.bean.User;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import io.reactivex.functions.Consumer;

/**
 * The type field picks the branch in accept: 0 to 7 handle a successful response for a specific
 * presenter, while any other value handles a Throwable from the weather request.
 */
public final class DeviceCallback implements Consumer {
    public final int type;
    /**
     * The presenter whose view and helpers each branch uses; in case 1 it is instead the SubDevice
     * carrying the new values, and the HomePresenter sits in second.
     */
    public final Object owner;
    /**
     * Meaning depends on type: a new name or param string, the main device id, the SubDevice as it
     * was before the edit (case 1), the PreferenceDelegate holding the agreement version (case 7)
     * or the weather location (default).
     */
    public final Object first;
    /**
     * Meaning depends on type: the device bean or SubDevice being changed, the new main device
     * name, the HomePresenter (case 1), the callback run at the end of case 7, or the list of
     * failed weather locations (default).
     */
    public final Object second;

    /**
     * Used where both extra values are strings and stores them in order, first then second, as
     * cases 2 and 4 expect: first is the main device id and second the new name.
     */
    public DeviceCallback(BasePresenter basePresenter, String str, String str2, int i) {
        this.type = i;
        this.owner = basePresenter;
        this.first = str;
        this.second = str2;
    }

    @Override
    public final void accept(Object obj) {
        // Starts as 1 and acts as a flag: cases 0 and 2 to 6 clear it when the version check
        // fails, so it stays 1 only when the local patch applies. Case 1 never clears it and uses
        // it at the BLE check simply as the value 1.
        int i = 1;
        switch (this.type) {
            case 0:
                // The bean identifies the sub device by mid and addr, and loading is hidden before
                // any cache work.
                BasePresenter basePresenter = (BleDevicePresenter) this.owner;
                BleAutoDeviceBean bleAutoDeviceBean = (BleAutoDeviceBean) this.second;
                String str = (String) this.first;
                Optional optional = (Optional) obj;
                BleAutoDeviceView bleAutoDeviceView = (BleAutoDeviceView) basePresenter.view;
                if (bleAutoDeviceView != null) {
                    bleAutoDeviceView.hideLoading();
                }
                // A new dispatcher is built on each call to carry the patched device and home in
                // this branch, where the other cases use a helper held by their presenter.
                DeviceHomeDispatcher deviceSubject = new DeviceHomeDispatcher(1);
                Business business = Business.INSTANCE;
                MainDevice mainDevice = business.getMainDevice(bleAutoDeviceBean.getMid());
                SubDevice subDevice = business.getSubDevice(bleAutoDeviceBean.getMid(), bleAutoDeviceBean.getAddr());
                ParamVerResponse paramVerResponse = (ParamVerResponse) optional.get();
                Home mHome = business.getMHome();
                // The change is applied locally only when the cached home is exactly one version behind the server.
                if (!(mHome != null && Intrinsics.areEqual(mHome.getHomeVersion(), Long.valueOf(paramVerResponse.getHomeVersion() - 1)))) {
                    i = 0;
                }
                // Example: server homeVersion 42 with cached 41 gives 41 == 42 - 1, so the rename
                // is applied in place; a cached 40, a null version or no cached home posts
                // UPDATE_HOME instead and leaves the cached device unchanged here.
                if (i != 0) {
                    // Both devices must be found in the cache; if either is missing, only the home
                    // version step below still runs.
                    if (mainDevice != null && subDevice != null) {
                        // A null param version in the response keeps the sub device's current one.
                        if (paramVerResponse.getParamVersion() != null) {
                            subDevice.setParamVersion(paramVerResponse.getParamVersion());
                        }
                        subDevice.setName(str);
                        // The edited SubDevice is put back into its MainDevice before the
                        // dispatcher and Business receive it, so both get the new name.
                        mainDevice.setSubDevice(subDevice);
                        deviceSubject.updateDevice(mainDevice);
                        business.updateMainDevice(mainDevice);
                    }
                    // UtilityHelper derives the updated Home from the response; when it returns
                    // null, the dispatcher gets no home update.
                    Home homeVer = UtilityHelper.updateParamVerAndGetHome(paramVerResponse, business);
                    if (homeVer != null) {
                        deviceSubject.updateHome(homeVer);
                    }
                    EventMsg event = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(event, Action.UPDATE_HOME_FRAGMENT, event);
                } else {
                    EventMsg eventMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME, eventMsg);
                }
                // The view is read again and null-checked; when no view is attached, the rename
                // still reaches the cache and the event bus, but no screen is told.
                BleAutoDeviceView bleAutoDeviceView2 = (BleAutoDeviceView) basePresenter.view;
                if (bleAutoDeviceView2 != null) {
                    bleAutoDeviceView2.onDeviceRenamed(bleAutoDeviceBean, str);
                    return;
                }
                return;
            case 1:
                SubDevice subDevice2 = (SubDevice) this.owner;
                HomePresenter homePresenter = (HomePresenter) this.second;
                SubDevice subDevice3 = (SubDevice) this.first;
                Optional optional2 = (Optional) obj;
                Business business2 = Business.INSTANCE;
                // A null mid becomes the empty string so the lookup gets a non-null key; when no
                // device matches, mainDevice2 stays null and only the home step runs.
                String mid = subDevice2.getMid();
                if (mid == null) {
                    mid = "";
                }
                MainDevice mainDevice2 = business2.getMainDevice(mid);
                ParamVerResponse paramVerResponse2 = (ParamVerResponse) optional2.get();
                Home mHome2 = business2.getMHome();
                // This is the same one-version-behind check as in the other cases, written inline;
                // here the param version and the sub device come from owner, the edited copy.
                if (mHome2 != null && Intrinsics.areEqual(mHome2.getHomeVersion(), Long.valueOf(paramVerResponse2.getHomeVersion() - 1))) {
                    if (mainDevice2 != null) {
                        if (paramVerResponse2.getParamVersion() != null) {
                            subDevice2.setParamVersion(paramVerResponse2.getParamVersion());
                        }
                        mainDevice2.setSubDevice(subDevice2);
                        homePresenter.requestHelper.updateDevice(mainDevice2);
                        business2.updateMainDevice(mainDevice2);
                    }
                    Home updateHomeVer = UtilityHelper.updateParamVerAndGetHome(paramVerResponse2, business2);
                    if (updateHomeVer != null) {
                        homePresenter.requestHelper.updateHome(updateHomeVer);
                    }
                    EventMsg event2 = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(event2, Action.UPDATE_HOME_FRAGMENT, event2);
                } else {
                    EventMsg eventMsg2 = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(eventMsg2, Action.UPDATE_HOME, eventMsg2);
                }
                // BLE sync starts only when the main device was found with model code 0, Business
                // reports the sub device as BLE, and its param differs from the pre-edit copy in
                // first. Example: param changed, model code 0, BLE pcode, so startBleSync runs and
                // this branch returns without calling hideLoading or onDeviceUpdated here.
                if ((mainDevice2 == null || mainDevice2.getModelCode() != 0 ? 0 : i) != 0 && business2.isBleDevice(subDevice2.getPcode(), subDevice2.getModelCode()) && !Intrinsics.areEqual(subDevice2.getParam(), subDevice3.getParam())) {
                    homePresenter.startBleSync(subDevice2, new DismissLambda(homePresenter));
                    return;
                }
                // Reached when no BLE sync is started, including when the main device is missing
                // or the param is unchanged.
                HomeView homeView = (HomeView) homePresenter.view;
                if (homeView != null) {
                    homeView.hideLoading();
                }
                HomeView homeView2 = (HomeView) homePresenter.view;
                if (homeView2 != null) {
                    homeView2.onDeviceUpdated();
                    return;
                }
                return;
            case 2:
                SoftUpdatePresenter2 softUpdatePresenter2 = (SoftUpdatePresenter2) this.owner;
                String str2 = (String) this.first;
                String str3 = (String) this.second;
                Optional optional3 = (Optional) obj;
                // The response is read before hideLoading here, so an exception from get leaves
                // the loading view shown; cases 0 and 3 to 6 hide it first.
                ParamVerResponse paramVerResponse3 = (ParamVerResponse) optional3.get();
                LoadingView loadingView = (LoadingView) softUpdatePresenter2.view;
                if (loadingView != null) {
                    loadingView.hideLoading();
                }
                Business business3 = Business.INSTANCE;
                Home mHome3 = business3.getMHome();
                if (!(mHome3 != null && Intrinsics.areEqual(mHome3.getHomeVersion(), Long.valueOf(paramVerResponse3.getHomeVersion() - 1)))) {
                    i = 0;
                }
                if (i != 0) {
                    // first holds the main device id and second the new name; a missing device
                    // skips the rename and save, but the home version step still runs.
                    MainDevice mainDevice3 = business3.getMainDevice(str2);
                    if (mainDevice3 != null) {
                        mainDevice3.setName(str3);
                    }
                    if (mainDevice3 != null) {
                        // The device is persisted through LocalDataStore, not through the
                        // presenter's scheduler. The scheduler only receives the home update.
                        LocalDataStore.INSTANCE.saveDevice(mainDevice3);
                        business3.updateMainDevice(mainDevice3);
                    }
                    Home updateHomeVer2 = UtilityHelper.updateParamVerAndGetHome(paramVerResponse3, business3);
                    if (updateHomeVer2 != null) {
                        softUpdatePresenter2.getScheduler().updateHome(updateHomeVer2);
                    }
                    EventMsg event3 = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(event3, Action.UPDATE_HOME_FRAGMENT, event3);
                } else {
                    EventMsg eventMsg3 = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(eventMsg3, Action.UPDATE_HOME, eventMsg3);
                }
                // showName gets the requested name whether or not the local patch was applied.
                LoadingView loadingView2 = (LoadingView) softUpdatePresenter2.view;
                if (loadingView2 != null) {
                    loadingView2.showName(str3);
                    return;
                }
                return;
            case 3:
                SubDeviceParamPresenter subDeviceParamPresenter = (SubDeviceParamPresenter) this.owner;
                SubDevice subDevice4 = (SubDevice) this.second;
                String str4 = (String) this.first;
                Optional optional4 = (Optional) obj;
                SubDeviceParamView subDeviceParamView = (SubDeviceParamView) subDeviceParamPresenter.view;
                if (subDeviceParamView != null) {
                    subDeviceParamView.hideLoading();
                }
                ParamVerResponse paramVerResponse4 = (ParamVerResponse) optional4.get();
                Business business4 = Business.INSTANCE;
                Home mHome4 = business4.getMHome();
                if (!(mHome4 != null && Intrinsics.areEqual(mHome4.getHomeVersion(), Long.valueOf(paramVerResponse4.getHomeVersion() - 1)))) {
                    i = 0;
                }
                // Unlike cases 0 and 1, this rename leaves the sub device's param version as it
                // was; only the name is copied onto the cached SubDevice.
                if (i != 0) {
                    String mid2 = subDevice4.getMid();
                    if (mid2 == null) {
                        mid2 = "";
                    }
                    MainDevice mainDevice4 = business4.getMainDevice(mid2);
                    if (mainDevice4 != null) {
                        subDevice4.setName(str4);
                        mainDevice4.setSubDevice(subDevice4);
                        subDeviceParamPresenter.executor.updateDevice(mainDevice4);
                        business4.updateMainDevice(mainDevice4);
                    }
                    Home updateHomeVer3 = UtilityHelper.updateParamVerAndGetHome(paramVerResponse4, business4);
                    if (updateHomeVer3 != null) {
                        subDeviceParamPresenter.executor.updateHome(updateHomeVer3);
                    }
                    EventMsg event4 = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(event4, Action.UPDATE_HOME_FRAGMENT, event4);
                } else {
                    EventMsg eventMsg4 = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(eventMsg4, Action.UPDATE_HOME, eventMsg4);
                }
                SubDeviceParamView subDeviceParamView2 = (SubDeviceParamView) subDeviceParamPresenter.view;
                if (subDeviceParamView2 != null) {
                    subDeviceParamView2.showName(str4);
                    return;
                }
                return;
            case 4:
                ConsoleSettingsPresenter consoleSettingsPresenter = (ConsoleSettingsPresenter) this.owner;
                String str5 = (String) this.first;
                String str6 = (String) this.second;
                Optional optional5 = (Optional) obj;
                ConsoleSettingsView consoleSettingsView = (ConsoleSettingsView) consoleSettingsPresenter.view;
                if (consoleSettingsView != null) {
                    consoleSettingsView.hideLoading();
                }
                ParamVerResponse paramVerResponse5 = (ParamVerResponse) optional5.get();
                Business business5 = Business.INSTANCE;
                Home mHome5 = business5.getMHome();
                if (!(mHome5 != null && Intrinsics.areEqual(mHome5.getHomeVersion(), Long.valueOf(paramVerResponse5.getHomeVersion() - 1)))) {
                    i = 0;
                }
                if (i != 0) {
                    // This is the same main-device rename as case 2, but the device goes through
                    // the presenter's limiter instead of LocalDataStore.
                    MainDevice mainDevice5 = business5.getMainDevice(str5);
                    if (mainDevice5 != null) {
                        mainDevice5.setName(str6);
                    }
                    if (mainDevice5 != null) {
                        consoleSettingsPresenter.limiter.updateDevice(mainDevice5);
                        business5.updateMainDevice(mainDevice5);
                    }
                    Home updateHomeVer4 = UtilityHelper.updateParamVerAndGetHome(paramVerResponse5, business5);
                    if (updateHomeVer4 != null) {
                        consoleSettingsPresenter.limiter.updateHome(updateHomeVer4);
                    }
                    EventMsg event5 = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(event5, Action.UPDATE_HOME_FRAGMENT, event5);
                } else {
                    EventMsg eventMsg5 = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(eventMsg5, Action.UPDATE_HOME, eventMsg5);
                }
                ConsoleSettingsView consoleSettingsView2 = (ConsoleSettingsView) consoleSettingsPresenter.view;
                if (consoleSettingsView2 != null) {
                    consoleSettingsView2.showName(str6);
                    return;
                }
                return;
            case 5:
                BacklightPresenter backlightPresenter = (BacklightPresenter) this.owner;
                SubDevice subDevice5 = (SubDevice) this.second;
                String str7 = (String) this.first;
                Optional optional6 = (Optional) obj;
                BacklightContract backlightContract = (BacklightContract) backlightPresenter.view;
                if (backlightContract != null) {
                    backlightContract.hideLoading();
                }
                ParamVerResponse paramVerResponse6 = (ParamVerResponse) optional6.get();
                Business business6 = Business.INSTANCE;
                Home mHome6 = business6.getMHome();
                if (!(mHome6 != null && Intrinsics.areEqual(mHome6.getHomeVersion(), Long.valueOf(paramVerResponse6.getHomeVersion() - 1)))) {
                    i = 0;
                }
                // In this case both branches write the new param string onto the sub device and
                // update the device; the version check only decides which Home is pushed and which
                // event is posted.
                if (i != 0) {
                    String str8 = "";
                    String mid3 = subDevice5.getMid();
                    if (mid3 != null) {
                        str8 = mid3;
                    }
                    MainDevice mainDevice6 = business6.getMainDevice(str8);
                    if (mainDevice6 != null) {
                        // first carries the new param string, which replaces the sub device's
                        // param rather than its name.
                        subDevice5.setParam(str7);
                        mainDevice6.setSubDevice(subDevice5);
                        backlightPresenter.requestHelper.updateDevice(mainDevice6);
                        business6.updateMainDevice(mainDevice6);
                    }
                    Home updateHomeVer5 = UtilityHelper.updateParamVerAndGetHome(paramVerResponse6, business6);
                    if (updateHomeVer5 != null) {
                        backlightPresenter.requestHelper.updateHome(updateHomeVer5);
                    }
                    EventMsg event6 = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(event6, Action.UPDATE_HOME_FRAGMENT, event6);
                } else {
                    String str9 = "";
                    String mid4 = subDevice5.getMid();
                    if (mid4 != null) {
                        str9 = mid4;
                    }
                    MainDevice mainDevice7 = business6.getMainDevice(str9);
                    if (mainDevice7 != null) {
                        subDevice5.setParam(str7);
                        mainDevice7.setSubDevice(subDevice5);
                        backlightPresenter.requestHelper.updateDevice(mainDevice7);
                        business6.updateMainDevice(mainDevice7);
                    }
                    // Without a matching version, the currently cached Home is handed to the
                    // helper unchanged before the UPDATE_HOME event.
                    Home mHome7 = business6.getMHome();
                    if (mHome7 != null) {
                        backlightPresenter.requestHelper.updateHome(mHome7);
                    }
                    EventMsg createTargetMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(createTargetMsg, Action.UPDATE_HOME, createTargetMsg);
                }
                BacklightContract backlightContract2 = (BacklightContract) backlightPresenter.view;
                if (backlightContract2 != null) {
                    backlightContract2.onParamUpdated();
                    return;
                }
                return;
            case 6:
                SecondSensorCorrectionPresenter secondSensorCorrectionPresenter = (SecondSensorCorrectionPresenter) this.owner;
                SubDevice subDevice6 = (SubDevice) this.second;
                String str10 = (String) this.first;
                Optional optional7 = (Optional) obj;
                SecondSensorCorrectionView secondSensorCorrectionView = (SecondSensorCorrectionView) secondSensorCorrectionPresenter.view;
                if (secondSensorCorrectionView != null) {
                    secondSensorCorrectionView.hideLoading();
                }
                ParamVerResponse paramVerResponse7 = (ParamVerResponse) optional7.get();
                Business business7 = Business.INSTANCE;
                Home mHome8 = business7.getMHome();
                if (!(mHome8 != null && Intrinsics.areEqual(mHome8.getHomeVersion(), Long.valueOf(paramVerResponse7.getHomeVersion() - 1)))) {
                    i = 0;
                }
                if (i != 0) {
                    String mid5 = subDevice6.getMid();
                    if (mid5 == null) {
                        mid5 = "";
                    }
                    MainDevice mainDevice8 = business7.getMainDevice(mid5);
                    if (mainDevice8 != null) {
                        // first is the new sensor correction param; it is written only when the
                        // version check passed and the main device was found.
                        subDevice6.setParam(str10);
                        mainDevice8.setSubDevice(subDevice6);
                        // The device is persisted through LocalDataStore, while the home goes
                        // through the presenter's cache.
                        LocalDataStore.INSTANCE.saveDevice(mainDevice8);
                        business7.updateMainDevice(mainDevice8);
                    }
                    Home updateHomeVer6 = UtilityHelper.updateParamVerAndGetHome(paramVerResponse7, business7);
                    if (updateHomeVer6 != null) {
                        secondSensorCorrectionPresenter.cache.updateHome(updateHomeVer6);
                    }
                    EventMsg event7 = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(event7, Action.UPDATE_HOME_FRAGMENT, event7);
                } else {
                    EventMsg eventMsg6 = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(eventMsg6, Action.UPDATE_HOME, eventMsg6);
                }
                SecondSensorCorrectionView secondSensorCorrectionView2 = (SecondSensorCorrectionView) secondSensorCorrectionPresenter.view;
                if (secondSensorCorrectionView2 != null) {
                    // onSaved fires in both branches, even when the new param was not written to
                    // the cache.
                    secondSensorCorrectionView2.onSaved();
                    return;
                }
                return;
            case 7:
                LanguageUpdatePresenter languageUpdatePresenter = (LanguageUpdatePresenter) this.owner;
                Function0 function0 = (Function0) this.second;
                PreferenceDelegate delegate = (PreferenceDelegate) this.first;
                Optional optional8 = (Optional) obj;
                // Each user gets a separate delegate, named by the user id followed by -log_upload
                // and created with 0.
                PreferenceDelegate delegate2 = new PreferenceDelegate(Business.INSTANCE.getUID() + "-log_upload", 0);
                try {
                    // Stores the log value from the response; when get throws
                    // NoSuchElementException, the catch logs the stack trace and stores 0 instead,
                    // so the entry is written on both paths.
                    delegate2.setValue(LanguageUpdatePresenter.$$delegatedProperties[13], ((LogResponse) optional8.get()).getLog());
                } catch (NoSuchElementException e) {
                    String str11 = languageUpdatePresenter.tag;
                    String stackTrace = ExceptionUtil.getStackTraceString(e);
                    Logger.logError(str11, stackTrace);
                    delegate2.setValue(LanguageUpdatePresenter.$$delegatedProperties[13], 0);
                }
                LanguageUpdateView languageUpdateView = (LanguageUpdateView) languageUpdatePresenter.view;
                if (languageUpdateView != null) {
                    // Loading is dismissed before the agreement version is saved. It fires
                    // whether or not the log value was present.
                    languageUpdateView.dismissLoading();
                }
                // The agreement version is read from the delegate passed in first and saved with
                // the user; when no user is cached, this step is skipped but function0 still runs.
                User mUser = Business.INSTANCE.getMUser();
                if (mUser != null) {
                    mUser.setAgreementVer((String) delegate.getValue(LanguageUpdatePresenter.$$delegatedProperties[12]));
                    LocalDataStore.INSTANCE.saveUser(mUser);
                }
                // The callback from second runs last, after both stores, whether or not a user was
                // cached.
                function0.invoke();
                return;
            default:
                WeatherPresenter weatherPresenter = (WeatherPresenter) this.owner;
                ArrayList arrayList = (ArrayList) this.second;
                String str12 = (String) this.first;
                Throwable th = (Throwable) obj;
                WeatherView weatherView = (WeatherView) weatherPresenter.view;
                if (weatherView != null) {
                    weatherView.hideLoading();
                }
                // A Throwable that is not an ApiException is logged with its stack and shown as an
                // empty error message; API errors are logged by display message and branch on
                // their code.
                if (!(th instanceof ApiException)) {
                    MiscUtils.logThrowable(th, Logger.instance, weatherPresenter.tag);
                    WeatherView weatherView2 = (WeatherView) weatherPresenter.view;
                    if (weatherView2 != null) {
                        weatherView2.showError("");
                        return;
                    }
                    return;
                }
                String str13 = weatherPresenter.tag;
                ApiException apiException = (ApiException) th;
                String displayMessage = apiException.getDisplayMessage();
                Logger.logError(str13, displayMessage);
                // Code 9004 only shows the error text looked up for that code.
                if (apiException.getCode() == 9004) {
                    WeatherView weatherView3 = (WeatherView) weatherPresenter.view;
                    if (weatherView3 != null) {
                        int code = apiException.getCode();
                        weatherView3.showError(TextManager.TextLookup.getErrorCodeText(code));
                    }
                } else if (apiException.getCode() == 9007) {
                    // Code 9007 also records the failing location: str12 is appended to the shared
                    // list in place, so the list grows across calls, and a location that fails
                    // twice appears twice.
                    WeatherView weatherView4 = (WeatherView) weatherPresenter.view;
                    if (weatherView4 != null) {
                        int code2 = apiException.getCode();
                        weatherView4.showError(TextManager.TextLookup.getErrorCodeText(code2));
                    }
                    arrayList.add(str12);
                    // Join all failed locations into one comma-separated string.
                    String joined = "";
                    // Example: list [A] with str12 B becomes [A, B]; i2 = 0 is not the last index,
                    // so A is followed by a comma, and i2 = 1 is last, so B is appended bare,
                    // giving A,B. A single entry gives just that entry.
                    int size = arrayList.size();
                    for (int i2 = 0; i2 < size; i2++) {
                        joined = i2 == arrayList.size() - 1 ? AppUtils.newBuilderWith(joined).append((String) arrayList.get(i2)).toString() : AppUtils.appendStringAndChar(AppUtils.newBuilderWith(joined), (String) arrayList.get(i2), ',');
                    }
                    // The joined string replaces the stored error location in the presenter's
                    // first delegated property; the list is never empty here because str12 was
                    // just added.
                    weatherPresenter.errorLocation$delegate.setValue(WeatherPresenter.$$delegatedProperties[0], joined);
                } else {
                    // Every other API code shows an empty error message.
                    WeatherView weatherView5 = (WeatherView) weatherPresenter.view;
                    if (weatherView5 != null) {
                        weatherView5.showError("");
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /**
     * The general constructor stores its second argument in second and its third in first, so
     * cases 0, 3, 5 and 6 receive the SubDevice or bean second and the new name or param third.
     */
    public DeviceCallback(Object obj, Object obj2, Object obj3, int i) {
        this.type = i;
        this.owner = obj;
        this.second = obj2;
        this.first = obj3;
    }
}
