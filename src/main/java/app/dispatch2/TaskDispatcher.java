/*
 * RxJava Consumer callbacks for presenters and for a BLE event submitter. Most kinds handle the
 * success value or the Throwable of one request: they hide the view's loading state, then update
 * the shared Business.INSTANCE state, local storage or EventBus listeners, and finally call one
 * method on the presenter's view. When the view is null, that last step is skipped and nothing
 * else changes. Two kinds (3 and 6) compare the server's home version with the local one to choose
 * between a light fragment refresh and a full home reload. The default branch deletes
 * already-submitted BLE events, pauses, and submits again.
 */
package app.dispatch2;

import android.content.Context;


import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.AddMainDeviceResponse;
import com.lorrotor.homgar.api.http.response.LangConfigResponse;
import com.lorrotor.homgar.api.http.response.LogResponse;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.TimezoneResponse;
import com.lorrotor.homgar.api.http.response.base.BaseResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.BleDeviceInfo;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.LanguageBean;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.NetTimezone;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.bean.User;
import com.lorrotor.homgar.db.HomGarDBHelper;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.service.BleService;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import app.dialog.MiscUtils;
import app.data.store.CountryDbManager;
import app.data.store.LocalDataStore;
import app.data.store.TimezoneWriter;
import app.data.store.CountryOpenHelper;
import app.device.AccountVerifyPresenter;
import app.device.AttributeReportPresenter;
import app.device.BleConnectionPresenter;
import app.device.DeviceNetworkPresenter;
import app.device.HomeCreatePresenter;
import app.device.LanguagePresenter;
import app.device.LanguageUpdatePresenter;
import app.device.TemporaryEmailPresenter;
import app.device.ResetPasswordPresenter;
import app.device.SubDevicePresenter;
import app.device.mvp.BleDeviceView;
import app.device.mvp.DeviceNetworkView;
import app.device.mvp.HomeCreateCallback;
import app.device.mvp.LanguageView;
import app.device.mvp.ResetPasswordView;
import app.device.mvp.RetrieveVerifyCodeView;
import app.device.mvp.SubDeviceStateView;
import app.device.mvp.SubDeviceView;
import app.device.mvp.TemporaryEmailView;
import app.device.mvp.TimezoneView;
import app.helpers.AppUtils;
import app.text.Logger;
import app.text.PreferenceDelegate;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import org.greenrobot.eventbus.EventBus;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;
import app.base.BasePresenter;
import app.base.BaseView;
import io.reactivex.functions.Consumer;
import kotlin.reflect.KProperty;
import app.util.ExceptionUtil;

/**
 * One callback class for many uses. The kind picks which body runs, and owner and argument are
 * cast to whatever that body expects. Building an instance with a kind that doesn't match its
 * owner and argument fails with ClassCastException.
 */
public final class TaskDispatcher implements Consumer {

    /**
     * Chooses the branch of accept; any value not in 3 to 12 goes to the default branch.
     */
    public final int kind;

    /**
     * The presenter, or for the default branch the event submitter, whose view and state the
     * branch updates.
     */
    public final Object owner;

    /**
     * The value captured when the request was made, such as a device id, account, code or Home.
     */
    public final Object argument;

    /**
     * Parameter order is owner, kind, argument, which differs from the field order.
     */
    public TaskDispatcher(Object obj, int i, Object obj2) {
        this.kind = i;
        this.owner = obj;
        this.argument = obj2;
    }

    /**
     * obj is the emitted item: an Optional or BaseResponse for success kinds, and a Throwable for
     * kinds 4, 5 and 11.
     */
    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 3:
                AttributeReportPresenter attributeReportPresenter = (AttributeReportPresenter) this.owner;
                BleDeviceInfo bleDeviceInfo = (BleDeviceInfo) this.argument;
                Optional optional = (Optional) obj;

                // These Kotlin checks throw at once if owner or argument is null.
                Intrinsics.checkNotNullParameter(attributeReportPresenter, "this$0");
                Intrinsics.checkNotNullParameter(bleDeviceInfo, "$info");

                // Every existing entry with the same device id is removed before the new device is
                // added. i advances only when nothing is removed, because a removal shifts the
                // later entries down one place. For example, [A, B, A2], where A2 has A's id,
                // becomes [B, A2] and then [B], and the new device is appended to give [B, new].
                int i = 0;

                AddMainDeviceResponse response = (AddMainDeviceResponse) optional.get();
                MainDevice device = response.getDevice();
                // The device from the response is marked enabled before it is stored in the list
                // and the cache.
                device.setEnabled(1);
                Business business;
                while (true) {
                    business = Business.INSTANCE;
                    if (i >= business.getDeviceList().size()) {
                        break;
                    }
                    Object obj2 = business.getDeviceList().get(i);
                    Intrinsics.checkNotNullExpressionValue(obj2, "Business.deviceList[index]");
                    MainDevice mainDevice = (MainDevice) obj2;
                    if (Intrinsics.areEqual(mainDevice.getDid(), response.getDevice().getDid())) {
                        business.getDeviceList().remove(mainDevice);
                    } else {
                        i++;
                    }
                }
                business.getDeviceList().add(device);
                attributeReportPresenter.cache.saveDevice(device);

                Home mHome = business.getMHome();
                if (mHome != null) {
                    attributeReportPresenter.cache.saveHome(mHome);
                }
                // Sub-device info is rebuilt only after the device list holds the new device.
                business.setSubInfo();
                if (business.getMHome() != null) {
                    Home mHome2 = business.getMHome();
                    // The local home is current when the server version is exactly one ahead
                    boolean isNextVersion = false;
                    if (mHome2 != null) {
                        Long homeVersion = mHome2.getHomeVersion();
                        // With a local home version of 7, a response version of 8 counts as next,
                        // so only the fragment is refreshed and 8 is stored. A response version of
                        // 9, or a null local version, triggers a full UPDATE_HOME instead.
                        isNextVersion = homeVersion != null && response.getHomeVersion() - 1L == homeVersion.longValue();
                    }
                    if (isNextVersion) {
                        EventMsg entity = EventMsgFactory.createMsg("multi");
                        entity.setAction(Action.UPDATE_HOME_FRAGMENT);
                        EventBus.getDefault().post(entity);
                        business.updateCurrentHomeParamVer(response.getHomeVersion());
                    } else {
                        EventMsg entity2 = UtilityHelper.createEventMsg("HomeFragment");
                        ViewUtilsKt.setActionAndPost(entity2, Action.UPDATE_HOME, entity2);
                    }
                }
                BleDeviceView bleDeviceView = attributeReportPresenter.view;
                if (bleDeviceView != null) {
                    // The view is told the id from the captured BleDeviceInfo, not the one from
                    // the response; a null id throws.
                    String did = bleDeviceInfo.getDid();
                    Intrinsics.checkNotNull(did);
                    bleDeviceView.onMainDeviceAdded(did);
                }
                return;
            case 4:
                BasePresenter deviceNetworkPresenter = (DeviceNetworkPresenter) this.owner;
                String iotId = (String) this.argument;
                Throwable th = (Throwable) obj;

                Intrinsics.checkNotNullParameter(deviceNetworkPresenter, "this$0");
                Intrinsics.checkNotNullParameter(iotId, "$iotId");

                BaseView networkView = (DeviceNetworkView) deviceNetworkPresenter.view;
                if (networkView != null) {
                    networkView.hideLoading();
                }
                // For an ApiException, its display message is logged after a fixed prefix; any
                // other Throwable is logged through MiscUtils.
                if (th instanceof ApiException) {
                    String tag3 = deviceNetworkPresenter.tag;
                    String s = AppUtils.newBuilderWith("添加失败： ")
                            .append(((ApiException) th).getDisplayMessage()).toString();
                    Logger.logError(tag3, s);
                } else {
                    MiscUtils.logThrowable(th, Logger.instance, deviceNetworkPresenter.tag);
                }
                DeviceNetworkView networkView2 = (DeviceNetworkView) deviceNetworkPresenter.view;
                if (networkView2 != null) {
                    // The view gets back the iotId captured when the add request was made.
                    networkView2.onAddDeviceFailed(iotId);
                }
                return;
            case 5:
                BasePresenter homeCreatePresenter = (HomeCreatePresenter) this.owner;
                Home home = (Home) this.argument;
                Throwable th2 = (Throwable) obj;

                Intrinsics.checkNotNullParameter(homeCreatePresenter, "$this_run");
                Intrinsics.checkNotNullParameter(home, "$home");

                BaseView homeCreateView = (HomeCreateCallback) homeCreatePresenter.view;
                if (homeCreateView != null) {
                    homeCreateView.hideLoading();
                }
                // ApiException and other errors go to different loggers. Either way the view is
                // then told which Home failed.
                if (th2 instanceof ApiException) {
                    EventMsgFactory.logApiError((ApiException) th2, Logger.instance, homeCreatePresenter.tag);
                } else {
                    MiscUtils.logThrowable(th2, Logger.instance, homeCreatePresenter.tag);
                }

                HomeCreateCallback homeCreateCallback2 = (HomeCreateCallback) homeCreatePresenter.view;
                if (homeCreateCallback2 != null) {
                    homeCreateCallback2.onCreateHomeFailed(home);
                }
                return;
            case 6:
                SubDevicePresenter subDevicePresenter = (SubDevicePresenter) this.owner;
                SubDevice subDevice = (SubDevice) this.argument;
                Optional optional2 = (Optional) obj;

                Intrinsics.checkNotNullParameter(subDevicePresenter, "this$0");
                Intrinsics.checkNotNullParameter(subDevice, "$device");

                BaseView subDeviceStateView = (SubDeviceStateView) subDevicePresenter.view;
                if (subDeviceStateView != null) {
                    subDeviceStateView.hideLoading();
                }
                ParamVerResponse paramVerResponse = (ParamVerResponse) optional2.get();
                // Same next-version rule as kind 3: with a local version of 3, only a response
                // version of 4 takes the light path.
                boolean z = false;
                Business business2 = Business.INSTANCE;
                Home mHome3 = business2.getMHome();
                if (mHome3 != null) {
                    Long homeVersion3 = mHome3.getHomeVersion();
                    long homeVersion4 = paramVerResponse.getHomeVersion() - 1;
                    if (homeVersion3 != null && homeVersion3 == homeVersion4) {
                        z = true;
                    }
                }
                if (z) {
                    String mid = subDevice.getMid();
                    // A sub device without mid is looked up under the empty string. If no main
                    // device matches, saving it is skipped, but the home version is still updated.
                    if (mid == null) {
                        mid = "";
                    }
                    MainDevice mainDevice2 = business2.getMainDevice(mid);
                    if (mainDevice2 != null) {
                        mainDevice2.setSubDevice(subDevice);
                        LocalDataStore.saveDevice(mainDevice2);
                        business2.updateMainDevice(mainDevice2);
                    }

                    Home mHome4 = UtilityHelper.updateParamVerAndGetHome(paramVerResponse, business2);
                    if (mHome4 != null) {
                        // paramCache is told about the home only when updateParamVerAndGetHome
                        // returns one.
                        subDevicePresenter.paramCache.onHomeChanged(mHome4);
                    }
                    EventMsg entity3 = EventMsgFactory.createMsg("multi");
                    ViewUtilsKt.setActionAndPost(entity3, Action.UPDATE_HOME_FRAGMENT, entity3);
                } else {
                    EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                }
                // onSubDeviceSaved is called on both version paths.
                SubDeviceStateView subDeviceStateView2 = (SubDeviceStateView) subDevicePresenter.view;
                if (subDeviceStateView2 != null) {
                    subDeviceStateView2.onSubDeviceSaved();
                    return;
                }
                return;
            case 7:
                LanguagePresenter languagePresenter = (LanguagePresenter) this.owner;
                LanguageBean languageBean = (LanguageBean) this.argument;
                BaseResponse baseResponse = (BaseResponse) obj;

                KProperty<Object>[] kPropertyArr2 = LanguagePresenter.delegatedProperties;
                Intrinsics.checkNotNullParameter(languagePresenter, "this$0");
                Intrinsics.checkNotNullParameter(languageBean, "$languageBean");
                LangConfigResponse langConfigResponse = (LangConfigResponse) baseResponse.getData();
                // A response without data shows the unknown-error text. Otherwise the language is
                // synced with the third argument set to true.
                if (langConfigResponse != null) {
                    languagePresenter.syncLanguage(languageBean, langConfigResponse, true);
                } else {
                    BaseView languageView = (LanguageView) languagePresenter.view;
                    if (languageView != null) {
                        languageView.showError(TextManager.TextLookup.getString(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            case 8:
                BasePresenter resetPasswordPresenter = (ResetPasswordPresenter) this.owner;
                String account = (String) this.argument;
                Optional optional3 = (Optional) obj;

                Intrinsics.checkNotNullParameter(resetPasswordPresenter, "this$0");
                Intrinsics.checkNotNullParameter(account, "$account");

                BaseView resetPasswordView = (ResetPasswordView) resetPasswordPresenter.view;
                if (resetPasswordView != null) {
                    resetPasswordView.hideLoading();
                }

                // The account is saved as the last account before the view hears of the reset.
                Business.INSTANCE.setLastAccount(account);

                ResetPasswordView resetPasswordView2 = (ResetPasswordView) resetPasswordPresenter.view;
                if (resetPasswordView2 != null) {
                    resetPasswordView2.onResetSuccess();
                    return;
                }
                return;
            case 9:
                BasePresenter languageUpdatePresenter = (LanguageUpdatePresenter) this.owner;
                PreferenceDelegate zoneVersion = (PreferenceDelegate) this.argument;
                Optional optional4 = (Optional) obj;

                KProperty<Object>[] kPropertyArr4 = LanguageUpdatePresenter.$$delegatedProperties;
                Intrinsics.checkNotNullParameter(languageUpdatePresenter, "this$0");
                Intrinsics.checkNotNullParameter(zoneVersion, "$zoneVersion$delegate");
                TimezoneResponse timezoneResponse = (TimezoneResponse) optional4.get();
                // An empty version string leaves the stored zone version unchanged; entry 9 of the
                // delegated properties is the one written.
                if (timezoneResponse.getVersion().length() > 0) {
                    String version = timezoneResponse.getVersion();
                    zoneVersion.setValue(LanguageUpdatePresenter.$$delegatedProperties[9], version);
                }
                ArrayList<NetTimezone> zone = timezoneResponse.getZone();
                // Zones are written only when the list is non-null and non-empty; the view is
                // notified either way.
                if (zone != null && !zone.isEmpty()) {
                    // regionService is created lazily, reusing CountryDbManager.instance when it
                    // exists. If LocalDataStore.mContext was never set, this throws instead.
                    if (LocalDataStore.regionService == null) {
                        Context context = LocalDataStore.mContext;
                        if (context == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mContext");
                            throw null;
                        }
                        CountryDbManager existing = CountryDbManager.instance;
                        LocalDataStore.regionService = existing == null ? new CountryDbManager(context) : existing;
                    }
                    CountryDbManager regionService = LocalDataStore.regionService;
                    if (regionService != null) {
                        CountryOpenHelper helper = regionService.helper;
                        if (helper != null) {
                            // All zones are written in one use of the database.
                            helper.use(new TimezoneWriter(zone));
                        }
                    }
                }
                TimezoneView timezoneView = (TimezoneView) languageUpdatePresenter.view;
                if (timezoneView != null) {
                    timezoneView.onTimezoneUpdated();
                    return;
                }
                return;
            case 10:
                TemporaryEmailPresenter temporaryEmailPresenter = (TemporaryEmailPresenter) this.owner;
                String string = (String) this.argument;
                Optional optional5 = (Optional) obj;

                KProperty<Object>[] kPropertyArr5 = TemporaryEmailPresenter.delegatedProperties;
                Intrinsics.checkNotNullParameter(temporaryEmailPresenter, "this$0");
                Intrinsics.checkNotNullParameter(string, "$string");
                BaseView emailUpdateView = temporaryEmailPresenter.view;
                if (emailUpdateView != null) {
                    emailUpdateView.hideLoading();
                }
                int i2 = 0;

                // The preference key is per user. A UID of 42, for example, gives "42-log_upload",
                // with 0 as the default.
                String key5 = Business.INSTANCE.getUID() + "-log_upload";
                PreferenceDelegate delegate = new PreferenceDelegate(key5, i2);
                // When the result holds no LogResponse, the NoSuchElementException is logged and 0
                // is stored, so the flag never keeps an old value.
                try {
                    int log = ((LogResponse) optional5.get()).getLog();
                    delegate.setValue(TemporaryEmailPresenter.delegatedProperties[0], log);
                } catch (NoSuchElementException e) {
                    String tag5 = temporaryEmailPresenter.tag;
                    String msg2 = ExceptionUtil.getStackTraceString(e);
                    Logger.logError(tag5, msg2);
                    delegate.setValue(TemporaryEmailPresenter.delegatedProperties[0], i2);
                }
                Business business3 = Business.INSTANCE;
                User mUser = business3.getMUser();
                // The temporary email is set and the user saved only when a current user exists;
                // goBackToSettings is still called.
                if (mUser != null) {
                    mUser.setTmpEmail(string);
                }
                User mUser2 = business3.getMUser();
                if (mUser2 != null) {
                    LocalDataStore.saveUser(mUser2);
                }

                TemporaryEmailView emailUpdateView2 = temporaryEmailPresenter.view;
                if (emailUpdateView2 != null) {
                    emailUpdateView2.goBackToSettings();
                    return;
                }
                return;
            case 11:
                BasePresenter basePresenter = (BleConnectionPresenter) this.owner;
                SubDevice subDevice2 = (SubDevice) this.argument;
                Throwable th3 = (Throwable) obj;

                Intrinsics.checkNotNullParameter(basePresenter, "this$0");
                Intrinsics.checkNotNullParameter(subDevice2, "$subDevice");

                String string2;
                // The view gets the ApiException's display message, or the generic unknown-error
                // text for any other Throwable.
                if (th3 instanceof ApiException) {
                    String tag6 = basePresenter.tag;
                    ApiException exception = (ApiException) th3;
                    String s2 = AppUtils.newBuilderWith("添加失败： ")
                            .append(exception.getDisplayMessage()).toString();
                    Logger.logError(tag6, s2);
                    string2 = exception.getDisplayMessage();
                } else {
                    MiscUtils.logThrowable(th3, Logger.instance, basePresenter.tag);
                    string2 = TextManager.TextLookup.getString(StringKey.UNKNOWN_ERROR);
                }
                SubDeviceView subDeviceView = (SubDeviceView) basePresenter.view;
                if (subDeviceView != null) {
                    subDeviceView.onSubDeviceWithName(subDevice2, string2);
                    return;
                }
                return;
            case 12:
                BasePresenter accountVerifyPresenter = (AccountVerifyPresenter) this.owner;
                String code = (String) this.argument;
                Optional optional6 = (Optional) obj;

                Intrinsics.checkNotNullParameter(accountVerifyPresenter, "this$0");
                Intrinsics.checkNotNullParameter(code, "$code");

                // The captured code, not the emitted value, is passed to the view.
                BaseView retrieveVerifyCodeView = (RetrieveVerifyCodeView) accountVerifyPresenter.view;
                if (retrieveVerifyCodeView != null) {
                    retrieveVerifyCodeView.hideLoading();
                }

                RetrieveVerifyCodeView retrieveVerifyCodeView3 = (RetrieveVerifyCodeView) accountVerifyPresenter.view;
                if (retrieveVerifyCodeView3 != null) {
                    retrieveVerifyCodeView3.onCodeVerified(code);
                    return;
                }
                return;
            default:
                // Also reached for kinds 0 to 2 or any other unlisted value, so those kinds must
                // be built with a BleService.EventSubmitter and an ObjectRef.
                BleService.EventSubmitter eventSubmitter = (BleService.EventSubmitter) this.owner;
                ObjectRef objectRef = (ObjectRef) this.argument;
                Optional optional7 = (Optional) obj;

                Intrinsics.checkNotNullParameter(eventSubmitter, "this$0");
                Intrinsics.checkNotNullParameter(objectRef, "$requestList");
                // The submitted events are deleted from the local store first; the next submission
                // starts only after a one-second pause that blocks the calling thread.
                HomGarDBHelper.Companion.getInstance(eventSubmitter.getContext()).deleteBleDeviceEvents((ArrayList) objectRef.element);

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException interrupted) {
                    // Thread.sleep clears the thread's interrupt status when it throws; the
                    // InterruptedException is rethrown unchecked, so accept need not declare it.
                    throw sneakyThrow(interrupted);
                }
                eventSubmitter.submitEvents();
                return;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler accepts the throw.
        // The cast is unchecked, so the original Throwable propagates unchanged, and the method
        // never returns normally.
        throw (T) thrown;
    }
}
