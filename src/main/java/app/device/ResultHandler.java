/*
 * Routes callbacks from several screens, presenters and background helpers to the object stored in
 * owner, with the branch picked by kind. Activity results handle either a camera-permission grant
 * map or a picked image. RxJava consumers handle request failures or successes. The calendar month
 * listener refreshes a plan calendar. The observable source rebuilds the shared device-model lists
 * from a cached JSON file. Each branch casts owner to the type that branch needs, so the kind
 * given at construction must match the owner passed with it.
 */
package app.device;

import com.google.gson.reflect.TypeToken;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.AddMainDeviceResponse;
import com.lorrotor.homgar.api.http.response.DeviceGroup;
import com.lorrotor.homgar.api.http.response.ModelImage;
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel;
import com.lorrotor.homgar.api.http.response.RecDeviceModel;
import com.lorrotor.homgar.api.http.response.RecDeviceModelResponse;
import com.lorrotor.homgar.api.http.response.SmartSceneLogResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.service.aliLinkkit.AliMqttService;
import com.lorrotor.homgar.ui.fragment.FaqFragment;
import com.lorrotor.homgar.ui.fragment.account.AccountSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanCalendarFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.lorrotor.homgar.utils.GlobalModelUtils;
import com.google.gson.Gson;
import com.haibin.calendarview.CalendarView;

import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import app.ui.adapter.ViewUtilsKt;
import app.home.actions.FaqHintCancelAction;
import app.home.actions.FaqHintDismissAction;
import app.home.actions.FaqHintSettingsAction;
import app.home.actions.FaqPermissionRequestAction;
import app.device.mvp.HomgarView;
import app.device.mvp.LoginView;
import app.device.mvp.RealDeviceView;
import app.device.mvp.SmartLogsView;
import app.device.mvp.TariffSettingView;
import app.device.mvp.LogUploadView;
import app.device.mvp.WarningSettingsView;
import androidx.core.app.ActivityCompat;
import app.text.BleDeviceConnector;
import app.text.DeviceModelCache;
import app.text.DeviceUpgradeHelper;
import app.text.FileUtils;
import app.text.Logger;
import app.text.PictureHelper;
import app.text.SensorHistoryManager;
import text.StringKey;
import app.text.TextManager;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import kotlin.collections.CollectionsKt;

/**
 * One class implements four callback interfaces, so a single instance can be handed to any of
 * those APIs. Only onActivityResult and accept switch on kind. onMonthChange and subscribe always
 * cast owner to the same type and ignore kind.
 */
public final class ResultHandler implements Consumer, ActivityResultCallback, CalendarView.OnMonthChangeListener, ObservableOnSubscribe {
    /**
     * Selects the branch in onActivityResult and accept. Values with no case of their own fall to
     * each switch's default branch. In accept those are 9, 10, 13 and anything above 14.
     */
    public final int kind;
    /**
     * Target of every callback. It is cast to a presenter, fragment, service, helper or a Kotlin
     * Function1, depending on kind, and a mismatched cast fails with ClassCastException when the
     * callback runs.
     */
    public final Object owner;

    /**
     * Stores the pair unchanged. Nothing is checked here, so a wrong owner/kind pairing only shows
     * up when a callback fires.
     */
    public ResultHandler(Object obj, int i) {
        this.kind = i;
        this.owner = obj;
    }

    /**
     * Kind 8 expects a map from permission name to Boolean grant, as delivered for a
     * multiple-permission request. Every other kind expects an ActivityResult from an activity
     * launched for an image pick.
     */
    @Override
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            case 8:
                FaqFragment faqFragment = (FaqFragment) this.owner;
                Map map = (Map) obj;
                int i = FaqFragment.DEFAULT_INDEX;
                // Fails fast with an exception if owner is null, before any dialog or fragment
                // call is attempted.
                Intrinsics.checkNotNullParameter(faqFragment, "this$0");
                // The map is only acted on when it includes the camera permission. A result for
                // other permissions alone is ignored.
                if (!map.containsKey("android.permission.CAMERA")) {
                    return;
                }
                // A FALSE value anywhere means at least one permission in the request was refused.
                // When every value is TRUE, control skips to the direct camera check below.
                if (map.containsValue(Boolean.FALSE)) {
                    // Collects only the refused entries, keeping insertion order, so the rationale
                    // check below looks only at permissions the user denied.
                    LinkedHashMap linkedHashMap = new LinkedHashMap();
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        if (!((Boolean) entry.getValue()).booleanValue()) {
                            linkedHashMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                    Set<Map.Entry> entrySet = linkedHashMap.entrySet();
                    boolean z2 = false;
                    // The loop does not stop early. One refused permission whose rationale check
                    // returns false is enough to set z2, for example CAMERA refused with the
                    // prompt no longer shown.
                    for (Map.Entry entry2 : entrySet) {
                        // shouldShowRequestPermissionRationale returns false after a denial when
                        // the system will not show its own prompt again, so the user can only
                        // grant it from the app's settings page.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(faqFragment.requireActivity(), (String) entry2.getKey())) {
                            z2 = true;
                        }
                    }
                    // Prompt-blocked case: the denied hint is shown with Cancel and Settings
                    // buttons, and the fragment is handed to both button actions.
                    if (z2) {
                        HintDialog.DialogBuilder dialogBuilder = new HintDialog.DialogBuilder(faqFragment.getHostContext());
                        MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_PERM_DENIED_HINT, dialogBuilder);
                        dialogBuilder.setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT), new FaqHintCancelAction(faqFragment));
                        dialogBuilder.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_SETTINGS_TEXT), new FaqHintSettingsAction(faqFragment));
                        dialogBuilder.fitHintGravity(false).show();
                        return;
                    }
                    // Every refused permission can still be requested again, so the general camera
                    // hint is shown with Cancel and Confirm, and the confirm action receives the
                    // fragment.
                    HintDialog.DialogBuilder dialogBuilder2 = new HintDialog.DialogBuilder(faqFragment.getHostContext());
                    MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_GET_CAMERA_PERM_COMMON_HINT, dialogBuilder2);
                    dialogBuilder2.setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT), new FaqHintDismissAction(faqFragment));
                    dialogBuilder2.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT), new FaqPermissionRequestAction(faqFragment));
                    dialogBuilder2.fitHintGravity(false).show();
                    return;
                }
                // Reached only when the map contains CAMERA and no entry is FALSE.
                faqFragment.checkCameraPermission();
                return;
            // Image-pick result for the account settings screen. Any kind other than 8 arrives
            // here.
            default:
                AccountSettingsFragment accountSettingsFragment = (AccountSettingsFragment) this.owner;
                ActivityResult activityResult = (ActivityResult) obj;
                int i4 = AccountSettingsFragment.defaultValue;
                Intrinsics.checkNotNullParameter(accountSettingsFragment, "this$0");
                // -1 is Activity.RESULT_OK. A cancelled pick or any other result code returns
                // without a message.
                if (activityResult.getResultCode() == -1) {
                    Intent intent = activityResult.getData();
                    Uri uri = null;
                    // Either the Intent or its data URI can be absent. Both cases leave uri null
                    // and lead to the read-error message instead of a crop.
                    if (intent != null) {
                        uri = intent.getData();
                    }
                    // A URI was returned, so it goes straight to cropping for this fragment and no
                    // message is shown.
                    if (uri != null) {
                        PictureHelper.startCrop(accountSettingsFragment, uri, 0);
                        return;
                    }
                    // RESULT_OK with no image URI is reported to the user as an image-read
                    // failure.
                    TextManager.TextLookup textLookup = TextManager.lookup;
                    accountSettingsFragment.showMessage(TextManager.TextLookup.getText(StringKey.READING_IMAGE_ERROR));
                    return;
                }
                return;
        }
    }

    /**
     * The calendar passes the newly shown year and month. They are stored on the fragment before
     * either refresh runs, and updateSchemeDates receives the stored values.
     */
    @Override
    public final void onMonthChange(int i, int i2) {
        BlePlanCalendarFragment blePlanCalendarFragment = (BlePlanCalendarFragment) this.owner;
        Intrinsics.checkNotNullParameter(blePlanCalendarFragment, "this$0");
        blePlanCalendarFragment.selectedYear = i;
        blePlanCalendarFragment.selectedMonth = i2;
        // Refreshes the date label first, then recomputes the marked dates for the same year and
        // month.
        blePlanCalendarFragment.updateDateText();
        blePlanCalendarFragment.updateSchemeDates(blePlanCalendarFragment.selectedYear, blePlanCalendarFragment.selectedMonth);
    }

    /**
     * Kinds 3, 12 and 14 receive a success value wrapped in Optional. Kinds 7 and 11 pass a
     * Throwable on to other code. The remaining kinds receive a Throwable and either report it to
     * a view or, in the default branch, only log it.
     */
    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            // Error consumer for a presenter with a LoginView. The view field may be null once
            // detached, so each use is null-checked and a null view means nothing is shown.
            case 0:
                SendCodePresenter sendCodePresenter = (SendCodePresenter) this.owner;
                Throwable th = (Throwable) obj;
                Intrinsics.checkNotNullParameter(sendCodePresenter, "this$0");
                // The loading indicator is dismissed before the error is classified, so it clears
                // for both error kinds.
                LoginView loginView = (LoginView) sendCodePresenter.view;
                if (loginView != null) {
                    loginView.dismissLoading();
                }
                // API errors carry their own display text. Any other Throwable is logged with the
                // presenter's tag and replaced by the generic unknown-error text.
                if (th instanceof ApiException) {
                    LoginView loginView2 = (LoginView) sendCodePresenter.view;
                    if (loginView2 != null) {
                        loginView2.showMessage(((ApiException) th).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(th, Logger.instance, sendCodePresenter.tag);
                LoginView loginView3 = (LoginView) sendCodePresenter.view;
                if (loginView3 != null) {
                    TextManager.TextLookup textLookup = TextManager.lookup;
                    loginView3.showMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            // Same error flow as kind 0, except that it reports through RealDeviceView.showError
            // instead of showMessage.
            case 1:
                AddDevicePresenter addDevicePresenter = (AddDevicePresenter) this.owner;
                Throwable th2 = (Throwable) obj;
                Intrinsics.checkNotNullParameter(addDevicePresenter, "this$0");
                RealDeviceView realDeviceView = (RealDeviceView) addDevicePresenter.view;
                if (realDeviceView != null) {
                    realDeviceView.dismissLoading();
                }
                if (th2 instanceof ApiException) {
                    RealDeviceView realDeviceView2 = (RealDeviceView) addDevicePresenter.view;
                    if (realDeviceView2 != null) {
                        realDeviceView2.showError(((ApiException) th2).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(th2, Logger.instance, addDevicePresenter.tag);
                RealDeviceView realDeviceView3 = (RealDeviceView) addDevicePresenter.view;
                if (realDeviceView3 != null) {
                    TextManager.TextLookup textLookup2 = TextManager.lookup;
                    realDeviceView3.showError(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            // Same error flow for the log upload presenter. Its view field is already typed, so no
            // cast is needed.
            case 2:
                LogUploader logUploader = (LogUploader) this.owner;
                Throwable th3 = (Throwable) obj;
                KProperty<Object>[] kPropertyArr = LogUploader.properties;
                Intrinsics.checkNotNullParameter(logUploader, "this$0");
                LogUploadView uploadLogView = logUploader.view;
                if (uploadLogView != null) {
                    uploadLogView.dismissLoading();
                }
                if (th3 instanceof ApiException) {
                    LogUploadView uploadLogView2 = logUploader.view;
                    if (uploadLogView2 != null) {
                        uploadLogView2.showMessage(((ApiException) th3).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(th3, Logger.instance, logUploader.tag);
                LogUploadView uploadLogView3 = logUploader.view;
                if (uploadLogView3 != null) {
                    TextManager.TextLookup textLookup3 = TextManager.lookup;
                    uploadLogView3.showMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            // Success consumer: the logs response is unwrapped from Optional and passed to the
            // view. With no view attached, the response is dropped.
            case 3:
                SmartLogsPresenter smartLogsPresenter = (SmartLogsPresenter) this.owner;
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(smartLogsPresenter, "this$0");
                SmartSceneLogResponse smartSceneLogResponse = (SmartSceneLogResponse) optional.get();
                SmartLogsView smartSceneLogView = smartLogsPresenter.view;
                if (smartSceneLogView != null) {
                    smartSceneLogView.showRefreshedLogs(smartSceneLogResponse);
                    return;
                }
                return;
            // Error flow like kind 0, but there is no loading dismissal, so any indicator this
            // presenter showed is left for other code to clear.
            case 4:
                HomgarServicePresenter homgarServicePresenter = (HomgarServicePresenter) this.owner;
                Throwable th4 = (Throwable) obj;
                Intrinsics.checkNotNullParameter(homgarServicePresenter, "this$0");
                if (th4 instanceof ApiException) {
                    HomgarView homgarView = (HomgarView) homgarServicePresenter.view;
                    if (homgarView != null) {
                        homgarView.showMessage(((ApiException) th4).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(th4, Logger.instance, homgarServicePresenter.tag);
                HomgarView homgarView2 = (HomgarView) homgarServicePresenter.view;
                if (homgarView2 != null) {
                    TextManager.TextLookup textLookup4 = TextManager.lookup;
                    homgarView2.showMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            // Error flow for a TariffSettingView: dismiss loading, then show the API message or
            // the generic unknown-error text.
            case 5:
                DeviceParamPresenter deviceParamPresenter = (DeviceParamPresenter) this.owner;
                Throwable th5 = (Throwable) obj;
                Intrinsics.checkNotNullParameter(deviceParamPresenter, "this$0");
                TariffSettingView tariffSettingView = (TariffSettingView) deviceParamPresenter.view;
                if (tariffSettingView != null) {
                    tariffSettingView.dismissLoading();
                }
                if (th5 instanceof ApiException) {
                    TariffSettingView tariffSettingView2 = (TariffSettingView) deviceParamPresenter.view;
                    if (tariffSettingView2 != null) {
                        tariffSettingView2.showMessage(((ApiException) th5).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(th5, Logger.instance, deviceParamPresenter.tag);
                TariffSettingView tariffSettingView3 = (TariffSettingView) deviceParamPresenter.view;
                if (tariffSettingView3 != null) {
                    TextManager.TextLookup textLookup5 = TextManager.lookup;
                    tariffSettingView3.showMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            // Error flow for a WarningSettingsView, in the same order as kind 5.
            case 6:
                SubDeviceController subDeviceController = (SubDeviceController) this.owner;
                Throwable th6 = (Throwable) obj;
                Intrinsics.checkNotNullParameter(subDeviceController, "this$0");
                WarningSettingsView warningSettingsView = (WarningSettingsView) subDeviceController.view;
                if (warningSettingsView != null) {
                    warningSettingsView.dismissLoading();
                }
                if (th6 instanceof ApiException) {
                    WarningSettingsView warningSettingsView2 = (WarningSettingsView) subDeviceController.view;
                    if (warningSettingsView2 != null) {
                        warningSettingsView2.showMessage(((ApiException) th6).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(th6, Logger.instance, subDeviceController.tag);
                WarningSettingsView warningSettingsView3 = (WarningSettingsView) subDeviceController.view;
                if (warningSettingsView3 != null) {
                    TextManager.TextLookup textLookup6 = TextManager.lookup;
                    warningSettingsView3.showMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            // Hands the error to the service without changing it. Any handling of that error
            // happens in the service.
            case 7:
                ((AliMqttService) this.owner).onIotInfoError((Throwable) obj);
                return;
            // Here owner is a caller-supplied Kotlin callback, not a host object. The error is
            // checked non-null and passed to that callback unchanged.
            case 11:
                Function1 fail = (Function1) this.owner;
                Throwable th7 = (Throwable) obj;
                Intrinsics.checkNotNullParameter(fail, "$fail");
                Intrinsics.checkNotNullExpressionValue(th7, "it");
                fail.invoke(th7);
                return;
            // Success consumer after a main device is added: it syncs the local copy of the
            // device, refreshes home subscriptions, then chooses between a partial and a full home
            // refresh.
            case 12:
                BleDeviceConnector bleDeviceConnector = (BleDeviceConnector) this.owner;
                Optional optional2 = (Optional) obj;
                Intrinsics.checkNotNullParameter(bleDeviceConnector, "this$0");
                // The response is expected to contain its device. Only the device's enabled flag
                // is copied onto the locally cached main device.
                AddMainDeviceResponse addMainDeviceResponse = (AddMainDeviceResponse) optional2.get();
                MainDevice device = addMainDeviceResponse.getDevice();
                Business business = Business.INSTANCE;
                String mid = device.getMid();
                // A null mid is looked up as an empty string, so no null key ever reaches
                // getMainDevice.
                MainDevice mainDevice = business.getMainDevice(mid == null ? "" : mid);
                // If no local device has that mid, the enabled flag is not copied anywhere, but
                // the home refresh below still runs.
                if (mainDevice != null) {
                    mainDevice.setEnabled(device.getEnabled());
                }
                // Subscriptions are told about the current home before setSubInfo, and both steps
                // come before the version comparison.
                Home mHome = business.getMHome();
                if (mHome != null) {
                    bleDeviceConnector.subscriptions.onHomeChanged(mHome);
                }
                business.setSubInfo();
                Home mHome2 = business.getMHome();
                // the server's home version is exactly one step ahead of the local one
                boolean versionMatches = false;
                if (mHome2 != null) {
                    // Example: a response version of 8 matches a local version of 7. A local
                    // version of 6, or a null version, or no home at all leaves versionMatches
                    // false.
                    long expectedVersion = addMainDeviceResponse.getHomeVersion() - 1L;
                    Long homeVersion = mHome2.getHomeVersion();
                    versionMatches = homeVersion != null && expectedVersion == homeVersion.longValue();
                }
                // On a match, the local version is advanced to the server's and a "multi" update
                // is posted to the home fragment.
                if (versionMatches) {
                    business.updateCurrentHomeParamVer(addMainDeviceResponse.getHomeVersion());
                    EventMsg eventMsg = new EventMsg();
                    eventMsg.setMode("multi");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME_FRAGMENT, eventMsg);
                } else {
                    // On any mismatch, a full home update event is posted instead, and the local
                    // version is left as it was.
                    EventMsg eventMsg2 = EventMsgFactory.create("HomeFragment");
                    ViewUtilsKt.setActionAndPost(eventMsg2, Action.UPDATE_HOME, eventMsg2);
                }
                return;
            // Success consumer for a sensor history upload. The Optional payload is not read.
            case 14:
                SensorHistoryManager sensorHistoryManager = (SensorHistoryManager) this.owner;
                Optional optional3 = (Optional) obj;
                Intrinsics.checkNotNullParameter(sensorHistoryManager, "this$0");
                // The success is written through the logger's error level.
                Logger.logError(sensorHistoryManager.tag, "uploadHistory suc");
                // Pending entries are cleared and the flag reset before uploadHistory() runs, so
                // that call starts from an empty queue with no upload marked in progress.
                sensorHistoryManager.pendingHistory.clear();
                sensorHistoryManager.uploading = false;
                // Calling uploadHistory again right away lets the manager start its next upload
                // straight after this one succeeds.
                sensorHistoryManager.uploadHistory();
                return;
            // Error consumer for the upgrade helper. It only logs, with no view update. API errors
            // go through the factory's API-specific logger and all others through the generic
            // throwable logger.
            default:
                DeviceUpgradeHelper deviceUpgradeHelper = (DeviceUpgradeHelper) this.owner;
                Throwable th8 = (Throwable) obj;
                KProperty<Object>[] kPropertyArr2 = DeviceUpgradeHelper.propertyRefs;
                Intrinsics.checkNotNullParameter(deviceUpgradeHelper, "this$0");
                if (th8 instanceof ApiException) {
                    EventMsgFactory.logApiException((ApiException) th8, Logger.instance, deviceUpgradeHelper.tag);
                } else {
                    MiscUtils.logThrowable(th8, Logger.instance, deviceUpgradeHelper.tag);
                }
                return;
        }
    }

    /**
     * Rebuilds the device-model lists shared through GlobalModelUtils from the cached file, then
     * emits TRUE once. An IOException from opening or reading the file propagates out of
     * subscribe.
     */
    @Override
    public final void subscribe(ObservableEmitter emitter) throws IOException {
        GlobalModelUtils globalModelUtils = (GlobalModelUtils) this.owner;
        GlobalModelUtils.Companion companion = GlobalModelUtils.Companion;
        Intrinsics.checkNotNullParameter(globalModelUtils, "this$0");
        // The lock is held on the owner for the whole clear-and-rebuild, so two rebuilds through
        // the same owner cannot interleave their clears and adds.
        synchronized (globalModelUtils) {
            // Every list is emptied first, so the lists end up holding only what this one file
            // yields. Entries from an earlier load never survive.
            GlobalModelUtils.deviceModels.clear();
            GlobalModelUtils.hubModels.clear();
            GlobalModelUtils.mainModels.clear();
            GlobalModelUtils.mainProductModels.clear();
            GlobalModelUtils.childProductModels.clear();
            GlobalModelUtils.pendingModels.clear();
            GlobalModelUtils.sceneModels.clear();
            GlobalModelUtils.ruleModels.clear();
            GlobalModelUtils.visibleModels.clear();
            GlobalModelUtils.otherModels.clear();
            GlobalModelUtils.extraModels.clear();
            GlobalModelUtils.cachedModels.clear();
            GlobalModelUtils.hiddenModels.clear();
            // The cache file name is the share target followed by a fixed suffix, so each share
            // target has its own cached model file.
            String fileName = Business.INSTANCE.getSHARE_TARGET() + "_all_device_model_2_1.txt";
            // The directory string and file name are joined with no separator added, so
            // getProductDir() has to end with one.
            File file = new File(FileUtils.getProductDir() + fileName);
            if (!file.exists()) {
                DeviceModelCache deviceModelCache = DeviceModelCache.INSTANCE;
                DeviceModelCache.flushModelCache();
            }
            // The whole file is read into one byte array and decoded as UTF-8 before parsing.
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] bArr = new byte[fileInputStream.available()];
            fileInputStream.read(bArr);
            fileInputStream.close();
            Charset forName = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(forName, "forName(\"UTF-8\")");
            // The anonymous TypeToken subclass gives Gson the full response type to deserialize
            // into.
            RecDeviceModelResponse recDeviceModelResponse = (RecDeviceModelResponse) new Gson().fromJson(new String(bArr, forName), new TypeToken<RecDeviceModelResponse>() { }.getType());
            // Gson returns null for empty input. In that case every list stays empty and TRUE is
            // still emitted.
            if (recDeviceModelResponse != null) {
                int size2 = recDeviceModelResponse.getModels().size();
                // Each model entry becomes one ProductModel.DeviceModel. That model is then filed
                // into lists by its ptype and by its productColumn.
                for (int i6 = 0; i6 < size2; i6++) {
                    RecDeviceModel recDeviceModel = recDeviceModelResponse.getModels().get(i6);
                    Intrinsics.checkNotNullExpressionValue(recDeviceModel, "recDeviceModelResponse.models[index]");
                    RecDeviceModel recDeviceModel2 = recDeviceModel;
                    // Constructor arguments, in order: product code, port number, model code,
                    // model.
                    ProductModel.DeviceModel deviceModel = new ProductModel.DeviceModel(recDeviceModel2.getProductCode(), recDeviceModel2.getPortNumber(), recDeviceModel2.getModelCode(), recDeviceModel2.getModel());
                    deviceModel.setPtype(recDeviceModel2.getProductCategory());
                    deviceModel.setMainDevice(recDeviceModel2.isMainDevice());
                    Iterable<ModelImage> productImage = recDeviceModel2.getProductImage();
                    ArrayList arrayList = new ArrayList();
                    // Each image kind is found by filtering on its code. When several images share
                    // a code, the loop keeps setting the path, so the last one wins. With two BIG
                    // entries, the second entry's path is kept.
                    for (Object obj : productImage) {
                        if (Intrinsics.areEqual(((ModelImage) obj).getCode(), "BIG")) {
                            arrayList.add(obj);
                        }
                    }
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        deviceModel.setBigImage(((ModelImage) it.next()).getPath());
                    }
                    Iterable<ModelImage> productImage2 = recDeviceModel2.getProductImage();
                    ArrayList arrayList2 = new ArrayList();
                    for (Object obj2 : productImage2) {
                        if (Intrinsics.areEqual(((ModelImage) obj2).getCode(), "SMALL")) {
                            arrayList2.add(obj2);
                        }
                    }
                    Iterator it2 = arrayList2.iterator();
                    while (it2.hasNext()) {
                        deviceModel.setSmallImage(((ModelImage) it2.next()).getPath());
                    }
                    Iterable<ModelImage> productImage3 = recDeviceModel2.getProductImage();
                    ArrayList arrayList3 = new ArrayList();
                    for (Object obj3 : productImage3) {
                        if (Intrinsics.areEqual(((ModelImage) obj3).getCode(), "EXAMPLE")) {
                            arrayList3.add(obj3);
                        }
                    }
                    Iterator it3 = arrayList3.iterator();
                    while (it3.hasNext()) {
                        deviceModel.setExImage(((ModelImage) it3.next()).getPath());
                    }
                    // The OFFLINE image falls back to the small image set just above whenever no
                    // OFFLINE entry exists or its path is null or empty.
                    String str = "";
                    Iterable<ModelImage> productImage4 = recDeviceModel2.getProductImage();
                    ArrayList arrayList4 = new ArrayList();
                    for (Object obj4 : productImage4) {
                        if (Intrinsics.areEqual(((ModelImage) obj4).getCode(), "OFFLINE")) {
                            arrayList4.add(obj4);
                        }
                    }
                    Iterator it4 = arrayList4.iterator();
                    while (it4.hasNext()) {
                        str = ((ModelImage) it4.next()).getPath();
                    }
                    // Both a null path and an empty path count as missing here.
                    if (str == null || str.length() == 0) {
                        str = deviceModel.getSmallImage();
                    }
                    deviceModel.setOfflineImage(str);
                    String str2 = "";
                    Iterable<ModelImage> productImage5 = recDeviceModel2.getProductImage();
                    ArrayList arrayList5 = new ArrayList();
                    for (Object obj5 : productImage5) {
                        if (Intrinsics.areEqual(((ModelImage) obj5).getCode(), "SMALL1")) {
                            arrayList5.add(obj5);
                        }
                    }
                    Iterator it5 = arrayList5.iterator();
                    while (it5.hasNext()) {
                        str2 = ((ModelImage) it5.next()).getPath();
                    }
                    // SMALL1 uses the same fallback to the small image.
                    if (str2 == null || str2.length() == 0) {
                        str2 = deviceModel.getSmallImage();
                    }
                    deviceModel.setSmallImage1(str2);
                    String str3 = "";
                    Iterable<ModelImage> productImage6 = recDeviceModel2.getProductImage();
                    ArrayList arrayList6 = new ArrayList();
                    for (Object obj6 : productImage6) {
                        if (Intrinsics.areEqual(((ModelImage) obj6).getCode(), "REAL")) {
                            arrayList6.add(obj6);
                        }
                    }
                    Iterator it6 = arrayList6.iterator();
                    while (it6.hasNext()) {
                        str3 = ((ModelImage) it6.next()).getPath();
                    }
                    // For REAL, the fallback is the model's own current real image, so a missing
                    // entry leaves whatever the constructor gave it.
                    if (str3 == null || str3.length() == 0) {
                        str3 = deviceModel.getRealImage();
                    }
                    deviceModel.setRealImage(str3);
                    // The remaining descriptive fields are copied from the record as they are,
                    // with no defaults applied.
                    deviceModel.setDefaultSubDevice(recDeviceModel2.getDefaultSubDevice());
                    deviceModel.setChildRange(recDeviceModel2.getSupportedSubDevice());
                    deviceModel.setPanelId(recDeviceModel2.getPanelId());
                    deviceModel.setDisplayModel(recDeviceModel2.getDisplayModel());
                    deviceModel.setSubDeviceType(recDeviceModel2.getSubDeviceType());
                    deviceModel.setProductColumn(recDeviceModel2.getProductColumn());
                    deviceModel.setDistributionName(recDeviceModel2.getDistributionName());
                    deviceModel.setHasDistribution(recDeviceModel2.getHasDistribution());
                    deviceModel.setProductBrand(recDeviceModel2.getProductBrand());
                    // A fresh list of data points is created only when the record has some. With a
                    // null or empty dp list, setDpList is never called.
                    Collection dp = recDeviceModel2.getDp();
                    if (!(dp == null || dp.isEmpty())) {
                        deviceModel.setDpList(new ArrayList<>());
                        for (RecDeviceDpModel recDeviceDpModel : recDeviceModel2.getDp()) {
                            ArrayList<RecDeviceDpModel> dpList = deviceModel.getDpList();
                            Intrinsics.checkNotNull(dpList);
                            dpList.add(recDeviceDpModel);
                        }
                    }
                    deviceModel.setAccessoryFlag(recDeviceModel2.getAccessoryFlag());
                    Integer supportSmart = recDeviceModel2.getSupportSmart();
                    // A null supportSmart from the server defaults to 7.
                    deviceModel.setSupportSmart(supportSmart != null ? supportSmart.intValue() : 7);
                    String ptype = deviceModel.getPtype();
                    // 49, 50, 51 and 54 are the String hash codes of "1", "2", "3" and "6", and
                    // each case confirms with equals before adding.
                    int hashCode = ptype.hashCode();
                    // Category "1" goes to mainModels, and "2", "3" and "6" go to hubModels. Any
                    // other ptype is in neither list, so it is also left out of deviceModels.
                    if (hashCode != 54) {
                        switch (hashCode) {
                            case 49:
                                if (ptype.equals("1")) {
                                    GlobalModelUtils.mainModels.add(deviceModel);
                                    break;
                                } else {
                                    break;
                                }
                            case 50:
                                if (ptype.equals("2")) {
                                    GlobalModelUtils.hubModels.add(deviceModel);
                                    break;
                                } else {
                                    break;
                                }
                            case 51:
                                if (ptype.equals("3")) {
                                    GlobalModelUtils.hubModels.add(deviceModel);
                                    break;
                                } else {
                                    break;
                                }
                        }
                    } else if (ptype.equals("6")) {
                        // Category "6" joins the hub list, but unlike "1" to "3" it has no branch
                        // in the ptype fallback further down.
                        GlobalModelUtils.hubModels.add(deviceModel);
                    }
                    // A second placement by productColumn applies only to records with
                    // hasDistribution true. Column 1 goes to visibleModels, 2 to otherModels and
                    // extraModels, and 3 to otherModels and cachedModels.
                    Integer productColumn = deviceModel.getProductColumn();
                    if (productColumn != null && productColumn.intValue() == 1) {
                        if (recDeviceModel2.getHasDistribution()) {
                            GlobalModelUtils.visibleModels.add(deviceModel);
                        }
                    } else if (productColumn != null && productColumn.intValue() == 2) {
                        if (recDeviceModel2.getHasDistribution()) {
                            GlobalModelUtils.otherModels.add(deviceModel);
                            GlobalModelUtils.extraModels.add(deviceModel);
                        }
                    } else if (productColumn == null || productColumn.intValue() != 3) {
                        // With no column, ptype decides. Example: ptype "2" with hasDistribution
                        // true goes to otherModels and extraModels, the same as column 2.
                        if (productColumn == null) {
                            String ptype2 = deviceModel.getPtype();
                            switch (ptype2.hashCode()) {
                                case 49:
                                    if (ptype2.equals("1") && recDeviceModel2.getHasDistribution()) {
                                        GlobalModelUtils.visibleModels.add(deviceModel);
                                        break;
                                    }
                                    break;
                                case 50:
                                    if (ptype2.equals("2") && recDeviceModel2.getHasDistribution()) {
                                        GlobalModelUtils.otherModels.add(deviceModel);
                                        GlobalModelUtils.extraModels.add(deviceModel);
                                        break;
                                    }
                                    break;
                                case 51:
                                    if (ptype2.equals("3") && recDeviceModel2.getHasDistribution()) {
                                        GlobalModelUtils.otherModels.add(deviceModel);
                                        GlobalModelUtils.cachedModels.add(deviceModel);
                                        break;
                                    }
                                    break;
                            }
                        }
                    } else if (recDeviceModel2.getHasDistribution()) {
                        // Reached only for column 3 with hasDistribution true.
                        GlobalModelUtils.otherModels.add(deviceModel);
                        GlobalModelUtils.cachedModels.add(deviceModel);
                    }
                }
                // deviceModels lists the main models first and then the hubs, each in file order.
                GlobalModelUtils.deviceModels.addAll(GlobalModelUtils.mainModels);
                GlobalModelUtils.deviceModels.addAll(GlobalModelUtils.hubModels);
                // Runs after the combined list is built, so it covers every main and hub model.
                GlobalModelUtils.updateModelNames();
                // The add screens' product list is built from these models when the dictionary's
                // columns arrive, which at login comes first: build it again now that they are here.
                GlobalModelUtils.Companion.saveProductColumns(new ArrayList<>(GlobalModelUtils.productColumnCache));
                // Groups are resolved against the models loaded above, so this loop has to run
                // after them.
                int size3 = recDeviceModelResponse.getGroups().size();
                for (int i7 = 0; i7 < size3; i7++) {
                    DeviceGroup deviceGroup = recDeviceModelResponse.getGroups().get(i7);
                    Intrinsics.checkNotNullExpressionValue(deviceGroup, "recDeviceModelResponse.groups[index]");
                    DeviceGroup deviceGroup2 = deviceGroup;
                    GlobalModelUtils.Companion companion2 = GlobalModelUtils.Companion;
                    String groupCode = deviceGroup2.getGroupCode();
                    companion2.getClass();
                    // A template model is looked up first by the group's code as a model name.
                    ProductModel.DeviceModel findModelByModelName = GlobalModelUtils.Companion.findModelByModelName(groupCode);
                    // The name match is kept only if its model code is one of the group's codes.
                    // Otherwise the group's first model code is used for a second lookup.
                    if (findModelByModelName == null || !deviceGroup2.getModelCode().contains(Integer.valueOf(findModelByModelName.getModelCode()))) {
                        // The fallback reads index 0, so each group handled here needs at least
                        // one model code.
                        Object obj7 = deviceGroup2.getModelCode().get(0);
                        Intrinsics.checkNotNullExpressionValue(obj7, "group.modelCode[0]");
                        findModelByModelName = GlobalModelUtils.Companion.findModelByModelCode(((Number) obj7).intValue());
                    }
                    // A group whose template cannot be found by either lookup is skipped.
                    if (findModelByModelName != null) {
                        // The group entry is a new model built from the template's identity
                        // fields. Category, model-code array, add image and code come from the
                        // group itself.
                        ProductModel.DeviceModel deviceModel2 = new ProductModel.DeviceModel(findModelByModelName.getPCode(), findModelByModelName.getPortNum(), findModelByModelName.getModelCode(), findModelByModelName.getModel());
                        // The group's own category replaces the template's ptype.
                        deviceModel2.setPtype(deviceGroup2.getProductCategory());
                        deviceModel2.setModelCodeArray(CollectionsKt.toIntArray(deviceGroup2.getModelCode()));
                        deviceModel2.setAddImage(deviceGroup2.getImagePath());
                        deviceModel2.setCode(deviceGroup2.getGroupCode());
                        deviceModel2.setDefaultSubDevice(findModelByModelName.getDefaultSubDevice());
                        deviceModel2.setChildRange(findModelByModelName.getChildRange());
                        deviceModel2.setDisplayModel(findModelByModelName.getDisplayModel());
                        deviceModel2.setSubDeviceType(findModelByModelName.getSubDeviceType());
                        deviceModel2.setProductColumn(findModelByModelName.getProductColumn());
                        // Placement uses the group's productColumn, while the column stored on the
                        // model is the template's. Column 1 goes to mainProductModels, 2 to
                        // pendingModels and childProductModels, 3 to sceneModels and
                        // childProductModels, and 4 to ruleModels.
                        Integer productColumn2 = deviceGroup2.getProductColumn();
                        if (productColumn2 != null && productColumn2.intValue() == 1) {
                            GlobalModelUtils.mainProductModels.add(deviceModel2);
                        } else if (productColumn2 != null && productColumn2.intValue() == 2) {
                            GlobalModelUtils.pendingModels.add(deviceModel2);
                            GlobalModelUtils.childProductModels.add(deviceModel2);
                        } else if (productColumn2 != null && productColumn2.intValue() == 3) {
                            GlobalModelUtils.sceneModels.add(deviceModel2);
                            GlobalModelUtils.childProductModels.add(deviceModel2);
                        } else if (productColumn2 != null && productColumn2.intValue() == 4) {
                            GlobalModelUtils.ruleModels.add(deviceModel2);
                        } else if (productColumn2 == null) {
                            String productCategory = deviceGroup2.getProductCategory();
                            switch (productCategory.hashCode()) {
                                case 49:
                                    if (productCategory.equals("1")) {
                                        GlobalModelUtils.mainProductModels.add(deviceModel2);
                                        break;
                                    } else {
                                        break;
                                    }
                                case 50:
                                    if (productCategory.equals("2")) {
                                        GlobalModelUtils.pendingModels.add(deviceModel2);
                                        GlobalModelUtils.childProductModels.add(deviceModel2);
                                        break;
                                    } else {
                                        break;
                                    }
                                case 51:
                                    if (productCategory.equals("3")) {
                                        GlobalModelUtils.sceneModels.add(deviceModel2);
                                        GlobalModelUtils.childProductModels.add(deviceModel2);
                                        break;
                                    } else {
                                        break;
                                    }
                                case 52:
                                    if (productCategory.equals("4")) {
                                        GlobalModelUtils.ruleModels.add(deviceModel2);
                                        break;
                                    } else {
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                }
                // Runs after the group loop, still inside the lock and only when parsing gave a
                // non-null response.
                GlobalModelUtils.deviceGroups.clear();
            }
        }
        // Emitted after the lock is released, for both a null and a non-null parse. An exception
        // before this point means TRUE is never emitted.
        emitter.onNext(Boolean.TRUE);
    }
}
