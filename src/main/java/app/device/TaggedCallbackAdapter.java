/*
 * Routes callbacks from RxJava consumers, pull-to-refresh, activity and permission results, and
 * nested scroll changes to screen-specific handling, choosing the branch by an integer kind fixed
 * at construction. Each instance pairs that kind with a target object, and each callback method
 * casts target to the type its branch expects, so an instance only makes sense for the one
 * callback and kind it was built for. The error handlers share one pattern: dismiss loading, show
 * an ApiException's display message, and otherwise log under the owner's tag and show the generic
 * unknown-error text. The other branches update the shared Business device list, query event lists
 * with a timestamp cursor, or turn permission results into hint dialogs.
 */
package app.device;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;

import app.base.BasePresenter;
import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import app.device.mvp.AccountView;
import app.device.mvp.CountryView;
import app.device.mvp.LoginView;
import app.device.mvp.RealDeviceView;
import app.device.mvp.ResetPasswordView;
import app.device.mvp.SecondSensorCorrectionView;
import app.device.mvp.SensorSettingsView;
import app.map.LaunchLocationPermissionOnConfirm;
import app.map.LaunchLocationSettingsOnConfirm;
import app.text.BleDeviceConnector;
import app.text.DeviceUpgradeHelper;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import app.text.ToastUtil;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.AddMainDeviceByScanResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.DevicePanel;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.presenter.EventPresenter;
import com.lorrotor.homgar.rn.modules.OperateModule;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpEventFragment;
import com.lorrotor.homgar.ui.fragment.FeedbackCreateFragment;
import com.lorrotor.homgar.ui.fragment.FeedbackFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.ChooseAllDeviceFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment;
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment;
import com.lorrotor.homgar.ui.fragment.device.DeviceEventFragment;
import com.lorrotor.homgar.ui.fragment.GoogleMapFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import events.EventCatalog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;
import listener.LaunchAlbumSettingsOnConfirm;
import listener.LaunchPermissionOnConfirm;
import listener.LaunchSecondPermissionOnConfirm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import io.reactivex.functions.Consumer;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

/**
 * Implements four unrelated callback interfaces so that one small object can be registered
 * wherever such a callback is needed. Only the constructor writes the two fields, so an instance's
 * behaviour is fixed for its lifetime. A kind that a method does not list goes to that method's
 * default branch, which casts target to the default branch's type. Passing a kind to the wrong
 * callback therefore ends in a ClassCastException, not a silent no-op.
 */
public final class TaggedCallbackAdapter implements Consumer, OnRefreshListener, ActivityResultCallback,
        NestedScrollView.OnScrollChangeListener {
    /**
     * Kind values are only meaningful per method. For example, 0 is the account error branch in
     * accept.
     */
    public final int kind;
    /**
     * The object the selected branch acts on: a fragment, presenter, helper, module or Kotlin
     * Function0, depending on kind. It is cast on every callback, so its runtime type must match
     * the branch that kind selects.
     */
    public final Object target;

    /**
     * Scroll callback for the two device-choice screens. Kind 11 drives the all-device list and
     * any other kind drives the real-device list; both do the same work on their own fragment's
     * lyAutoSearch.
     */
    @Override
    public final void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        switch (this.kind) {
            case 11:
                ChooseAllDeviceFragment allDeviceFragment = (ChooseAllDeviceFragment) this.target;
                // The fragment and the scroll view are null-checked first, so a null argument
                // throws before any view is touched.
                Intrinsics.checkNotNullParameter(allDeviceFragment, "this$0");
                Intrinsics.checkNotNullParameter(nestedScrollView, "<anonymous parameter 0>");
                // hide the auto-search bar once the list is scrolled
                if (scrollY - oldScrollY > 0) {
                    // Reached only for a positive delta, which means the content moved toward the
                    // bottom. For example, old 120 and new 150 give 30. Scrolling back up gives a
                    // negative delta and leaves the bar alone.
                    View autoSearchView = allDeviceFragment.lyAutoSearch;
                    if (autoSearchView == null) {
                        // A null lyAutoSearch raises Kotlin's uninitialized-property error. The
                        // throw after it is never reached, because that call always throws.
                        Intrinsics.throwUninitializedPropertyAccessException("lyAutoSearch");
                        throw null;
                    }
                    // hideAutoSearch runs only while the bar still reports VISIBLE, so further
                    // downward scroll events do nothing once it is no longer visible.
                    if (autoSearchView.getVisibility() == View.VISIBLE) {
                        allDeviceFragment.hideAutoSearch();
                    }
                }
                return;
            default:
                // Same rule as the kind 11 branch, applied to the real-device screen's own
                // lyAutoSearch.
                ChooseRealDeviceFragment realDeviceFragment = (ChooseRealDeviceFragment) this.target;
                Intrinsics.checkNotNullParameter(realDeviceFragment, "this$0");
                Intrinsics.checkNotNullParameter(nestedScrollView, "<anonymous parameter 0>");
                if (scrollY - oldScrollY > 0) {
                    View autoSearchView = realDeviceFragment.lyAutoSearch;
                    if (autoSearchView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("lyAutoSearch");
                        throw null;
                    }
                    if (autoSearchView.getVisibility() == View.VISIBLE) {
                        realDeviceFragment.hideAutoSearch();
                    }
                }
                return;
        }
    }

    /**
     * RxJava consumer entry point. Depending on kind, obj is a Throwable from an error callback or
     * a success payload (an Optional or a JSONObject), and each branch casts it to the type it
     * expects.
     */
    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            // Error handler for the account screen. Cases 2, 4, 5 and 6 repeat the same sequence
            // for their own presenter and view types.
            case 0:
                BasePresenter accountPresenter = (BasePresenter) this.target;
                Throwable accountError = (Throwable) obj;
                Intrinsics.checkNotNullParameter(accountPresenter, "this$0");
                // Loading is dismissed before any branching, so the indicator is cleared for both
                // kinds of error. Each view access is null-checked; when the presenter's view is
                // null, nothing is shown.
                AccountView accountView = (AccountView) accountPresenter.view;
                if (accountView != null) {
                    accountView.dismissLoading();
                }
                // An ApiException carries a message meant for display, so it is shown as is and
                // not logged. Any other Throwable, such as an IOException, is logged under the
                // presenter's tag, and the localized unknown-error text is shown in its place.
                if (accountError instanceof ApiException) {
                    AccountView accountView2 = (AccountView) accountPresenter.view;
                    if (accountView2 != null) {
                        accountView2.onLoadFailed(((ApiException) accountError).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(accountError, Logger.instance, accountPresenter.tag);
                AccountView accountView3 = (AccountView) accountPresenter.view;
                if (accountView3 != null) {
                    accountView3.onLoadFailed(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            // Success handler for sending a code. The Optional payload is never read; the login
            // view gets onLoginSuccess after its loading indicator is dismissed.
            case 1:
                SendCodePresenter sendCodePresenter = (SendCodePresenter) this.target;
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(sendCodePresenter, "this$0");
                LoginView loginView = (LoginView) sendCodePresenter.view;
                if (loginView != null) {
                    loginView.dismissLoading();
                }
                LoginView loginView2 = (LoginView) sendCodePresenter.view;
                if (loginView2 != null) {
                    loginView2.onLoginSuccess();
                    return;
                }
                return;
            // Same error sequence as case 0, applied to the password-reset presenter and view.
            case 2:
                ResetPasswordPresenter resetPasswordPresenter = (ResetPasswordPresenter) this.target;
                Throwable resetError = (Throwable) obj;
                Intrinsics.checkNotNullParameter(resetPasswordPresenter, "this$0");
                ResetPasswordView resetPasswordView = (ResetPasswordView) resetPasswordPresenter.view;
                if (resetPasswordView != null) {
                    resetPasswordView.dismissLoading();
                }
                if (resetError instanceof ApiException) {
                    ResetPasswordView resetPasswordView2 = (ResetPasswordView) resetPasswordPresenter.view;
                    if (resetPasswordView2 != null) {
                        resetPasswordView2.onLoadFailed(((ApiException) resetError).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(resetError, Logger.instance, resetPasswordPresenter.tag);
                ResetPasswordView resetPasswordView3 = (ResetPasswordView) resetPasswordPresenter.view;
                if (resetPasswordView3 != null) {
                    resetPasswordView3.onLoadFailed(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            // Success handler for adding a main device by scanned code. A countdown above zero
            // means the add is still pending, so the view only receives the countdown and the did.
            // Zero or below commits the device to the shared list.
            case 3:
                AddDevicePresenter scanPresenter = (AddDevicePresenter) this.target;
                Optional scanResult = (Optional) obj;
                Intrinsics.checkNotNullParameter(scanPresenter, "this$0");
                RealDeviceView realDeviceView = (RealDeviceView) scanPresenter.view;
                if (realDeviceView != null) {
                    realDeviceView.dismissLoading();
                }
                AddMainDeviceByScanResponse addMainDeviceByScanResponse = (AddMainDeviceByScanResponse) scanResult.get();
                if (addMainDeviceByScanResponse.getCountdown() <= 0) {
                    // drop every existing entry of the scanned device before adding it again
                    int index = 0;
                    // The size is re-read on every pass because removals shrink the list. The
                    // index advances only when nothing was removed, since a removal shifts the
                    // next element into the current slot. Example: ids [A, B, A] with scanned A
                    // removes at index 0, then sees B at 0 and steps to 1, then removes A there,
                    // leaving [B].
                    while (index < Business.INSTANCE.getDeviceList().size()) {
                        Object item = Business.INSTANCE.getDeviceList().get(index);
                        Intrinsics.checkNotNullExpressionValue(item, "Business.deviceList[index]");
                        MainDevice mainDevice = (MainDevice) item;
                        String iotId = mainDevice.getIotId();
                        MainDevice scannedDevice = addMainDeviceByScanResponse.getDevice();
                        // When the response holds no device, the scanned id is null, so only
                        // entries whose own iotId is null match and are removed.
                        if (Intrinsics.areEqual(iotId, scannedDevice != null ? scannedDevice.getIotId() : null)) {
                            Business.INSTANCE.getDeviceList().remove(mainDevice);
                        } else {
                            index++;
                        }
                    }
                    ArrayList<MainDevice> deviceList = Business.INSTANCE.getDeviceList();
                    MainDevice device = addMainDeviceByScanResponse.getDevice();
                    // checkNotNull throws here if the response had no device, after the removal
                    // pass has already changed the list.
                    Intrinsics.checkNotNull(device);
                    deviceList.add(device);
                    // Once the list has changed, eventQuery is refilled from it. When a home is
                    // set, eventQuery is also given that home through onHomeChanged. setSubInfo
                    // then runs on the same shared Business object.
                    scanPresenter.eventQuery.fillHomeEvents(Business.INSTANCE.getDeviceList());
                    Home currentHome = Business.INSTANCE.getMHome();
                    if (currentHome != null) {
                        scanPresenter.eventQuery.onHomeChanged(currentHome);
                    }
                    Business.INSTANCE.setSubInfo();
                    Home mHome = Business.INSTANCE.getMHome();
                    // isNextVersion holds when the response's home version is exactly one past the
                    // local one. For example, local 41 and response 42 give 42 - 1 == 41. In that
                    // case the local version is updated and a multi-mode UPDATE_HOME_FRAGMENT
                    // message is posted. Any other gap, a null local version or no current home
                    // posts UPDATE_HOME addressed to HomeFragment instead.
                    boolean isNextVersion;
                    if (mHome != null) {
                        Long homeVersion = addMainDeviceByScanResponse.getHomeVersion();
                        // The response's home version must be non-null whenever a current home
                        // exists; checkNotNull throws otherwise.
                        Intrinsics.checkNotNull(homeVersion);
                        long longValue = homeVersion.longValue() - 1;
                        Long currentVersion = mHome.getHomeVersion();
                        isNextVersion = currentVersion != null && longValue == currentVersion.longValue();
                    } else {
                        isNextVersion = false;
                    }
                    if (isNextVersion) {
                        Business business = Business.INSTANCE;
                        Long newVersion = addMainDeviceByScanResponse.getHomeVersion();
                        Intrinsics.checkNotNull(newVersion);
                        business.updateCurrentHomeParamVer(newVersion);
                        EventMsg eventMsg = new EventMsg();
                        eventMsg.setMode("multi");
                        ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME_FRAGMENT, eventMsg);
                    } else {
                        EventMsg createTargetMsg = UtilityHelper.createEventMsg("HomeFragment");
                        ViewUtilsKt.setActionAndPost(createTargetMsg, Action.UPDATE_HOME, createTargetMsg);
                    }
                    RealDeviceView realDeviceView2 = scanPresenter.view;
                    if (realDeviceView2 != null) {
                        // Committed path: the view receives countdown 0, the added device, and a
                        // null did.
                        realDeviceView2.onDeviceAdded(0, addMainDeviceByScanResponse.getDevice(), null);
                        return;
                    }
                    return;
                }
                RealDeviceView realDeviceView3 = scanPresenter.view;
                if (realDeviceView3 != null) {
                    // Pending path: the view receives the remaining countdown and the response's
                    // did, with a null device. The shared device list is left untouched.
                    realDeviceView3.onDeviceAdded(addMainDeviceByScanResponse.getCountdown(), null, addMainDeviceByScanResponse.getDid());
                    return;
                }
                return;
            // Same error sequence as case 0, for the sub-device model and its sensor settings
            // view.
            case 4:
                SubDeviceModel subDeviceModel = (SubDeviceModel) this.target;
                Throwable subDeviceError = (Throwable) obj;
                Intrinsics.checkNotNullParameter(subDeviceModel, "this$0");
                SensorSettingsView sensorSettingsView = (SensorSettingsView) subDeviceModel.view;
                if (sensorSettingsView != null) {
                    sensorSettingsView.dismissLoading();
                }
                if (subDeviceError instanceof ApiException) {
                    SensorSettingsView sensorSettingsView2 = (SensorSettingsView) subDeviceModel.view;
                    if (sensorSettingsView2 != null) {
                        sensorSettingsView2.onLoadFailed(((ApiException) subDeviceError).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(subDeviceError, Logger.instance, subDeviceModel.tag);
                SensorSettingsView sensorSettingsView3 = (SensorSettingsView) subDeviceModel.view;
                if (sensorSettingsView3 != null) {
                    sensorSettingsView3.onLoadFailed(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            // Same error sequence as case 0, for the second-sensor correction presenter and view.
            case 5:
                SecondSensorCorrectionPresenter secondSensorCorrectionPresenter = (SecondSensorCorrectionPresenter) this.target;
                Throwable correctionError = (Throwable) obj;
                Intrinsics.checkNotNullParameter(secondSensorCorrectionPresenter, "this$0");
                SecondSensorCorrectionView secondSensorCorrectionView = (SecondSensorCorrectionView) secondSensorCorrectionPresenter.view;
                if (secondSensorCorrectionView != null) {
                    secondSensorCorrectionView.dismissLoading();
                }
                if (correctionError instanceof ApiException) {
                    SecondSensorCorrectionView secondSensorCorrectionView2 = (SecondSensorCorrectionView) secondSensorCorrectionPresenter.view;
                    if (secondSensorCorrectionView2 != null) {
                        secondSensorCorrectionView2.onLoadFailed(((ApiException) correctionError).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(correctionError, Logger.instance, secondSensorCorrectionPresenter.tag);
                SecondSensorCorrectionView secondSensorCorrectionView3 = (SecondSensorCorrectionView) secondSensorCorrectionPresenter.view;
                if (secondSensorCorrectionView3 != null) {
                    secondSensorCorrectionView3.onLoadFailed(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            // Same error sequence as case 0, for the country presenter and view.
            case 6:
                CountryPresenter countryPresenter = (CountryPresenter) this.target;
                Throwable countryError = (Throwable) obj;
                Intrinsics.checkNotNullParameter(countryPresenter, "this$0");
                CountryView countryView = (CountryView) countryPresenter.view;
                if (countryView != null) {
                    countryView.dismissLoading();
                }
                if (countryError instanceof ApiException) {
                    CountryView countryView2 = (CountryView) countryPresenter.view;
                    if (countryView2 != null) {
                        countryView2.onLoadFailed(((ApiException) countryError).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(countryError, Logger.instance, countryPresenter.tag);
                CountryView countryView3 = (CountryView) countryPresenter.view;
                if (countryView3 != null) {
                    countryView3.onLoadFailed(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            case 7:
                ((OperateModule) this.target).onProductDistributionError((Throwable) obj);
                return;
            case 16:
                // Error handler for the BLE connector. It hides the activity's loading indicator
                // without a null check. It then shows an ApiException's message as a short toast;
                // any other error is logged and reported through dispatchResult with the
                // unknown-error text.
                BleDeviceConnector bleDeviceConnector = (BleDeviceConnector) this.target;
                Throwable connectError = (Throwable) obj;
                Intrinsics.checkNotNullParameter(bleDeviceConnector, "this$0");
                bleDeviceConnector.activity.hideLoading();
                if (connectError instanceof ApiException) {
                    ToastUtil.showShortToast(((ApiException) connectError).getDisplayMessage());
                    return;
                } else {
                    MiscUtils.logThrowable(connectError, Logger.instance, bleDeviceConnector.logTag);
                    UtilityHelper.dispatchResult(TextManager.lookup, StringKey.UNKNOWN_ERROR);
                    return;
                }
            case 17:
                // Success handler for loading global text, where obj is the JSON text table. The
                // table is stored in TextManager.globalText before the listener runs, so code the
                // listener triggers already reads the new table. The finish message is logged
                // afterward.
                Function0 listener = (Function0) this.target;
                JSONObject jSONObject = (JSONObject) obj;
                TextManager.TextLookup textLookup = TextManager.lookup;
                Intrinsics.checkNotNullParameter(listener, "$listener");
                TextManager.globalText = jSONObject;
                listener.invoke();
                Logger.instance.getClass();
                Logger.logError("GlobalTextUtils", "initGlobalText  finish");
                return;
            default:
                // Any kind not listed above lands here as the device-upgrade error handler. Both
                // paths only log: ApiException through logApiError, anything else through
                // logThrowable. Nothing is shown to the user.
                DeviceUpgradeHelper deviceUpgradeHelper = (DeviceUpgradeHelper) this.target;
                Throwable upgradeError = (Throwable) obj;
                KProperty<Object>[] properties = DeviceUpgradeHelper.propertyRefs;
                Intrinsics.checkNotNullParameter(deviceUpgradeHelper, "this$0");
                if (upgradeError instanceof ApiException) {
                    EventMsgFactory.logApiError((ApiException) upgradeError, Logger.instance, deviceUpgradeHelper.tag);
                    return;
                } else {
                    MiscUtils.logThrowable(upgradeError, Logger.instance, deviceUpgradeHelper.tag);
                    return;
                }
        }
    }

    @Override
    public final void onRefresh(RefreshLayout smartRefreshLayout) {
        String mainDeviceId;
        Integer subDeviceAddr;
        Integer port;
        Long lastTimestamp = null;
        switch (this.kind) {
            case 8:
                SpEventFragment spEventFragment = (SpEventFragment) this.target;
                int mode = SpEventFragment.DEFAULT_MODE;
                Intrinsics.checkNotNullParameter(spEventFragment, "this$0");
                Intrinsics.checkNotNullParameter(smartRefreshLayout, "it");
                // With neither a panel nor an event type set, the presenter's refreshEvents is
                // used, and no filter or cursor is built.
                if (spEventFragment.devicePanel == null && spEventFragment.eventType == null) {
                    spEventFragment.getPresenter().refreshEvents();
                    return;
                } else if (!spEventFragment.eventList.isEmpty()) {
                    Unit queried;
                    DevicePanel devicePanel = spEventFragment.devicePanel;
                    if (devicePanel == null) {
                        queried = null;
                    } else {
                        // panel id is "<device>[_<addr>[_<port>]]"
                        List<String> split = StringsKt.split(devicePanel.getID(), new String[]{"_"}, false, 0);
                        // Two parts give an address and port 1. Three parts give an address and a
                        // port. Any other count keeps only the first part, with address 0 and port
                        // 0. Examples: "D_5" gives (D, 5, 1), "D_5_2" gives (D, 5, 2), and "D" or
                        // "D_5_2_9" give (D, 0, 0). A non-numeric address or port part makes
                        // parseInt throw NumberFormatException.
                        if (split.size() == 2) {
                            mainDeviceId = split.get(0);
                            subDeviceAddr = Integer.valueOf(Integer.parseInt(split.get(1)));
                            port = 1;
                        } else {
                            if (split.size() == 3) {
                                mainDeviceId = split.get(0);
                                subDeviceAddr = Integer.valueOf(Integer.parseInt(split.get(1)));
                                port = Integer.valueOf(Integer.parseInt(split.get(2)));
                            } else {
                                mainDeviceId = split.get(0);
                                subDeviceAddr = 0;
                                port = 0;
                            }
                        }
                        EventPresenter presenter = spEventFragment.getPresenter();
                        EventCatalog.Event event = spEventFragment.eventType;
                        presenter.queryEvents(event == null ? null : Integer.valueOf(event.code), mainDeviceId, subDeviceAddr, port, spEventFragment.eventList.get(0).getTimestamp());
                        queried = Unit.INSTANCE;
                    }
                    // queried stays null only when no panel is set. The query then filters by
                    // event type alone, with a null device, address and port, and keeps the first
                    // entry's timestamp as its cursor.
                    if (queried == null) {
                        EventPresenter presenter2 = spEventFragment.getPresenter();
                        EventCatalog.Event allEvent = spEventFragment.eventType;
                        presenter2.queryEvents(allEvent != null ? Integer.valueOf(allEvent.code) : null, null, null, null, spEventFragment.eventList.get(0).getTimestamp());
                        return;
                    }
                    return;
                } else {
                    // Empty list: the same panel parsing as above, but every query passes a null
                    // timestamp, so the presenter loads without a cursor.
                    Unit queried = null;
                    DevicePanel devicePanel2 = spEventFragment.devicePanel;
                    if (devicePanel2 != null) {
                        List<String> panelParts = StringsKt.split(devicePanel2.getID(), new String[]{"_"}, false, 0);
                        if (panelParts.size() == 2) {
                            String panelDeviceId = panelParts.get(0);
                            Integer panelAddr = Integer.valueOf(Integer.parseInt(panelParts.get(1)));
                            EventPresenter presenter3 = spEventFragment.getPresenter();
                            EventCatalog.Event pairEvent = spEventFragment.eventType;
                            presenter3.queryEvents(pairEvent == null ? null : Integer.valueOf(pairEvent.code), panelDeviceId, panelAddr, 1, null);
                        } else {
                            if (panelParts.size() == 3) {
                                String panelDeviceId = panelParts.get(0);
                                Integer panelAddr = Integer.valueOf(Integer.parseInt(panelParts.get(1)));
                                Integer panelPort = Integer.valueOf(Integer.parseInt(panelParts.get(2)));
                                EventPresenter presenter4 = spEventFragment.getPresenter();
                                EventCatalog.Event tripleEvent = spEventFragment.eventType;
                                presenter4.queryEvents(tripleEvent == null ? null : Integer.valueOf(tripleEvent.code), panelDeviceId, panelAddr, panelPort, null);
                            } else {
                                String panelDeviceId = panelParts.get(0);
                                EventPresenter presenter5 = spEventFragment.getPresenter();
                                EventCatalog.Event singleEvent = spEventFragment.eventType;
                                presenter5.queryEvents(singleEvent == null ? null : Integer.valueOf(singleEvent.code), panelDeviceId, 0, 0, null);
                            }
                        }
                        queried = Unit.INSTANCE;
                    }
                    // No panel and an empty list: only the event type, which may itself be null,
                    // filters the query.
                    if (queried == null) {
                        EventPresenter presenter6 = spEventFragment.getPresenter();
                        EventCatalog.Event anyEvent = spEventFragment.eventType;
                        presenter6.queryEvents(anyEvent == null ? null : Integer.valueOf(anyEvent.code), null, null, null, null);
                        return;
                    }
                    return;
                }
            default:
                // Device event screen: the fragment's stored event code, device id, address and
                // port form the filter. The first event's timestamp is the cursor, or null when
                // events is empty.
                DeviceEventFragment deviceEventFragment = (DeviceEventFragment) this.target;
                Intrinsics.checkNotNullParameter(deviceEventFragment, "this$0");
                Intrinsics.checkNotNullParameter(smartRefreshLayout, "it");
                if (!deviceEventFragment.events.isEmpty()) {
                    lastTimestamp = Long.valueOf(deviceEventFragment.events.get(0).getTimestamp());
                }
                deviceEventFragment.getPresenter().loadEventList(deviceEventFragment.eventCode, deviceEventFragment.mainDeviceId, deviceEventFragment.subDeviceAddr, deviceEventFragment.devicePort, lastTimestamp);
                return;
        }
    }

    @Override
    public final void onActivityResult(Object obj) {
        int i = this.kind;
        Object owner = this.target;
        switch (i) {
            case 9:
                FeedbackCreateFragment createFragment = (FeedbackCreateFragment) owner;
                ActivityResult activityResult = (ActivityResult) obj;
                Intrinsics.checkNotNullParameter(createFragment, "this$0");
                // The pending WebView file callback is fetched first. Without one there is nothing
                // to answer, and the result is dropped.
                ValueCallback<Uri[]> valueCallback = createFragment.getFileChooserCallback();
                if (valueCallback != null) {
                    // -1 is Activity.RESULT_OK; only an OK result can fall back to the camera
                    // image.
                    if (activityResult.getResultCode() == -1) {
                        Intent data = activityResult.getData();
                        // no picked file: hand back the photo taken with the camera
                        if ((data == null ? null : data.getData()) == null && createFragment.getCameraImageUri() != null) {
                            // The callback is read again and null-checked before the single camera
                            // Uri is delivered; parseResult is skipped on this path.
                            ValueCallback cameraCallback = createFragment.getFileChooserCallback();
                            if (cameraCallback == null) {
                                return;
                            }
                            Uri uri = createFragment.getCameraImageUri();
                            Intrinsics.checkNotNull(uri);
                            cameraCallback.onReceiveValue(new Uri[]{uri});
                            return;
                        }
                    }
                    if (valueCallback != null) {
                        // Any other outcome, including a non-OK result code or an intent that
                        // carries a picked file, is converted by FileChooserParams.parseResult
                        // into the Uri array the WebView callback takes.
                        valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(activityResult.getResultCode(), activityResult.getData()));
                        return;
                    }
                    return;
                }
                return;
            case 10:
                // Feedback-list file chooser: whenever a callback is pending, the result is
                // converted with parseResult, with no camera fallback.
                FeedbackFragment feedbackFragment = (FeedbackFragment) owner;
                ActivityResult feedbackResult = (ActivityResult) obj;
                int requestCode = FeedbackFragment.REQUEST_CODE;
                Intrinsics.checkNotNullParameter(feedbackFragment, "this$0");
                ValueCallback<Uri[]> filePathCallback = feedbackFragment.getFilePathCallback();
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(feedbackResult.getResultCode(), feedbackResult.getData()));
                    return;
                }
                return;
            case 13:
                // Permission result for background selection. A CAMERA key in the map selects the
                // camera flow; any other map is handled as the album request. Each flow keeps only
                // the denied entries and checks whether the system would still show a rationale
                // for them.
                BackgroundSelectFragment backgroundFragment = (BackgroundSelectFragment) owner;
                Map map = (Map) obj;
                int defaultIndex = BackgroundSelectFragment.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(backgroundFragment, "this$0");
                if (map.containsKey("android.permission.CAMERA")) {
                    if (map.containsValue(Boolean.FALSE)) {
                        // Denied entries are copied into their own map, so the rationale loop
                        // below looks only at permissions that were refused.
                        LinkedHashMap deniedPermissions = new LinkedHashMap();
                        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                            if (!((Boolean) entry.getValue()).booleanValue()) {
                                deniedPermissions.put(entry.getKey(), entry.getValue());
                            }
                        }
                        boolean permanentlyDenied = false;
                        for (Map.Entry deniedEntry : (Set<Map.Entry>) deniedPermissions.entrySet()) {
                            // After a denial, shouldShowRequestPermissionRationale returns false
                            // when the system will no longer prompt. One such permission is enough
                            // to set permanentlyDenied and send the user to settings instead of
                            // asking again.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(backgroundFragment.requireActivity(), (String) deniedEntry.getKey())) {
                                permanentlyDenied = true;
                            }
                        }
                        // Example: {CAMERA=false} with no rationale opens the settings dialog.
                        // With a rationale, it opens the camera hint, whose confirm button
                        // relaunches the request through LaunchPermissionOnConfirm.
                        if (permanentlyDenied) {
                            HintDialog.DialogBuilder settingsBuilder = new HintDialog.DialogBuilder(backgroundFragment.getAppContext());
                            MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_PERM_DENIED_HINT, settingsBuilder);
                            settingsBuilder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT), new LaunchAlbumSettingsOnConfirm(backgroundFragment));
                            settingsBuilder.fitHintGravity(false).show();
                            return;
                        }
                        HintDialog.DialogBuilder hintBuilder = new HintDialog.DialogBuilder(backgroundFragment.getAppContext());
                        MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_GET_CAMERA_PERM_HINT, hintBuilder);
                        hintBuilder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT), new LaunchPermissionOnConfirm(backgroundFragment));
                        hintBuilder.fitHintGravity(false).show();
                        return;
                    }
                    // Every entry in the camera map was granted, so control passes to the
                    // fragment's checkCameraPermission.
                    backgroundFragment.checkCameraPermission();
                    return;
                } else if (map.containsValue(Boolean.FALSE)) {
                    // No CAMERA key: the same denial handling applies. The rationale dialog uses
                    // the album hint text and LaunchSecondPermissionOnConfirm, while the settings
                    // dialog matches the camera flow's.
                    LinkedHashMap deniedPermissions = new LinkedHashMap();
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        if (!((Boolean) entry.getValue()).booleanValue()) {
                            deniedPermissions.put(entry.getKey(), entry.getValue());
                        }
                    }
                    boolean permanentlyDenied = false;
                    for (Map.Entry deniedEntry : (Set<Map.Entry>) deniedPermissions.entrySet()) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(backgroundFragment.requireActivity(), (String) deniedEntry.getKey())) {
                            permanentlyDenied = true;
                        }
                    }
                    if (permanentlyDenied) {
                        HintDialog.DialogBuilder settingsBuilder = new HintDialog.DialogBuilder(backgroundFragment.getAppContext());
                        MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_PERM_DENIED_HINT, settingsBuilder);
                        settingsBuilder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT), new LaunchAlbumSettingsOnConfirm(backgroundFragment));
                        settingsBuilder.fitHintGravity(false).show();
                        return;
                    }
                    HintDialog.DialogBuilder hintBuilder = new HintDialog.DialogBuilder(backgroundFragment.getAppContext());
                    MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_GET_ALBUM_PERM_HINT, hintBuilder);
                    hintBuilder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT), new LaunchSecondPermissionOnConfirm(backgroundFragment));
                    hintBuilder.fitHintGravity(false).show();
                    return;
                } else {
                    // An album map with no FALSE value, including an empty map, goes straight to
                    // checkAlbumPermission.
                    backgroundFragment.checkAlbumPermission();
                    return;
                }
            default:
                // Location permission result for the map screen; any kind not handled above lands
                // here.
                GoogleMapFragment mapFragment = (GoogleMapFragment) owner;
                Map locationResults = (Map) obj;
                Intrinsics.checkNotNullParameter(mapFragment, "this$0");
                // Same pattern as the album and camera flows. An empty map holds no FALSE, so it
                // goes straight to requestLocation.
                if (locationResults.containsValue(Boolean.FALSE)) {
                    LinkedHashMap deniedPermissions = new LinkedHashMap();
                    for (Map.Entry entry : (Set<Map.Entry>) locationResults.entrySet()) {
                        if (!((Boolean) entry.getValue()).booleanValue()) {
                            deniedPermissions.put(entry.getKey(), entry.getValue());
                        }
                    }
                    boolean permanentlyDenied = false;
                    for (Map.Entry deniedEntry : (Set<Map.Entry>) deniedPermissions.entrySet()) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(mapFragment.requireActivity(), (String) deniedEntry.getKey())) {
                            permanentlyDenied = true;
                        }
                    }
                    // A denied location permission without a rationale opens the settings dialog
                    // with LaunchLocationSettingsOnConfirm. Otherwise the location hint dialog
                    // relaunches the request on confirm through LaunchLocationPermissionOnConfirm.
                    if (permanentlyDenied) {
                        HintDialog.DialogBuilder settingsBuilder = new HintDialog.DialogBuilder(mapFragment.getAppContext());
                        MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_PERM_DENIED_HINT, settingsBuilder);
                        settingsBuilder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT), new LaunchLocationSettingsOnConfirm(mapFragment));
                        settingsBuilder.fitHintGravity(false).show();
                        return;
                    }
                    HintDialog.DialogBuilder hintBuilder = new HintDialog.DialogBuilder(mapFragment.getAppContext());
                    MiscUtils.showHintDialog(TextManager.lookup, StringKey.GET_LOCATION_PERM_HINT, hintBuilder);
                    hintBuilder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT), new LaunchLocationPermissionOnConfirm(mapFragment));
                    hintBuilder.fitHintGravity(false).show();
                    return;
                }
                mapFragment.requestLocation();
                return;
        }
    }

    /**
     * Stores the kind and its target without validation. A mismatch between the two only surfaces
     * as a ClassCastException when the callback fires.
     */
    public TaggedCallbackAdapter(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
