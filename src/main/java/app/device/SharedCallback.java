/*
 * One callback object stands in for many small handlers: target is the object a handler works on,
 * and type picks the handler inside accept and onActivityResult. accept covers request results and
 * errors of several presenters, a module, a service and an upload manager. onActivityResult covers
 * an account photo pick and a permission request. onClick and onMonthChange ignore type and always
 * treat target as one fixed fragment. A target that does not match its type fails with
 * ClassCastException at the first cast.
 */
package app.device;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.AddDeviceConfigBean;
import com.lorrotor.homgar.bean.AliossFileNameBean;
import com.lorrotor.homgar.rn.modules.OperateModule;
import com.lorrotor.homgar.service.BleService;
import com.lorrotor.homgar.ui.fragment.account.AccountSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment;
import com.lorrotor.homgar.ui.fragment.device.Plan801CalendarFragment;
import com.haibin.calendarview.CalendarView;
import android.view.View;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;

import app.device.mvp.LoadingView;
import app.device.mvp.ProductGroupView;
import app.device.mvp.RealDeviceView;
import app.device.mvp.RetrieveVerifyCodeView;
import app.device.mvp.SensorSettingsView;
import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import io.reactivex.functions.Consumer;
import app.text.Logger;
import app.text.PictureHelper;
import app.text.SensorHistoryManager;
import text.StringKey;
import app.text.TextManager;
import app.text.ToastUtil;
import app.text.WifiLocationPermissionHelper;

import java.util.ArrayList;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SharedCallback implements Consumer, ActivityResultCallback, QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener,
        CalendarView.OnMonthChangeListener {
    public final int type;
    public final Object target;

    public SharedCallback(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void accept(Object obj) {
        // Every type other than 0 to 6 and 10 falls to default, so its target must be a
        // SensorHistoryManager.
        switch (this.type) {
            case 0:
                // Kind 0: an add-device configuration arrived; loading ends, then the
                // AddDeviceConfigBean goes to onConfig. The view is read again for each call and
                // may be null either time.
                AddDevicePresenter addDevicePresenter = (AddDevicePresenter) this.target;
                Optional configOptional = (Optional) obj;
                Intrinsics.checkNotNullParameter(addDevicePresenter, "this$0");
                RealDeviceView realDeviceView = addDevicePresenter.view;
                if (realDeviceView != null) {
                    realDeviceView.hideLoading();
                }
                AddDeviceConfigBean addDeviceConfigBean = (AddDeviceConfigBean) configOptional.get();
                RealDeviceView realDeviceView2 = addDevicePresenter.view;
                if (realDeviceView2 != null) {
                    realDeviceView2.onConfig(addDeviceConfigBean);
                }
                return;
            case 1:
                // Kind 1: a SubDeviceModel request failed. Loading always ends first, then one
                // error text is shown.
                SubDeviceModel loadingPresenter = (SubDeviceModel) this.target;
                Throwable loadingError = (Throwable) obj;
                Intrinsics.checkNotNullParameter(loadingPresenter, "this$0");
                SensorSettingsView loadingView = loadingPresenter.view;
                if (loadingView != null) {
                    loadingView.hideLoading();
                }
                // An ApiException carries its own display message; any other error, such as a
                // network or parse failure, is logged under the presenter's tag and shown as the
                // generic unknown-error text.
                if (loadingError instanceof ApiException) {
                    SensorSettingsView loadingView2 = loadingPresenter.view;
                    if (loadingView2 != null) {
                        loadingView2.showError(((ApiException) loadingError).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(loadingError, Logger.instance, loadingPresenter.tag);
                    SensorSettingsView loadingView3 = loadingPresenter.view;
                    if (loadingView3 != null) {
                        loadingView3.showError(TextManager.Companion.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            case 2:
                // Kind 2: the product groups list came back; loading ends and the ArrayList goes
                // to showProductGroups.
                SmartLogsPresenter smartLogsPresenter = (SmartLogsPresenter) this.target;
                Optional groupsOptional = (Optional) obj;
                Intrinsics.checkNotNullParameter(smartLogsPresenter, "this$0");
                ProductGroupView productGroupView = (ProductGroupView) smartLogsPresenter.view;
                if (productGroupView != null) {
                    productGroupView.hideLoading();
                }
                ArrayList productGroups = (ArrayList) groupsOptional.get();
                ProductGroupView productGroupView2 = (ProductGroupView) smartLogsPresenter.view;
                if (productGroupView2 != null) {
                    productGroupView2.showProductGroups(productGroups);
                }
                return;
            case 3:
                // Kind 3: a SubDevicePresenter request failed. Unlike kind 1, loading is not
                // hidden here; only the error text is shown, chosen the same way.
                SubDevicePresenter subDevicePresenter = (SubDevicePresenter) this.target;
                Throwable subDeviceError = (Throwable) obj;
                Intrinsics.checkNotNullParameter(subDevicePresenter, "this$0");
                if (subDeviceError instanceof ApiException) {
                    SensorSettingsView subDeviceView = (SensorSettingsView) subDevicePresenter.view;
                    if (subDeviceView != null) {
                        subDeviceView.showError(((ApiException) subDeviceError).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(subDeviceError, Logger.instance, subDevicePresenter.tag);
                    SensorSettingsView sensorSettingsView = (SensorSettingsView) subDevicePresenter.view;
                    if (sensorSettingsView != null) {
                        sensorSettingsView.showError(TextManager.Companion.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            case 4:
                // Kind 4: an AccountVerifyPresenter request failed; loading ends and the error is
                // shown by the same ApiException-or-generic rule.
                AccountVerifyPresenter areaListPresenter = (AccountVerifyPresenter) this.target;
                Throwable areaError = (Throwable) obj;
                Intrinsics.checkNotNullParameter(areaListPresenter, "this$0");
                RetrieveVerifyCodeView retrieveVerifyCodeView = areaListPresenter.view;
                if (retrieveVerifyCodeView != null) {
                    retrieveVerifyCodeView.hideLoading();
                }
                if (areaError instanceof ApiException) {
                    RetrieveVerifyCodeView retrieveVerifyCodeView2 = areaListPresenter.view;
                    if (retrieveVerifyCodeView2 != null) {
                        retrieveVerifyCodeView2.showError(((ApiException) areaError).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(areaError, Logger.instance, areaListPresenter.tag);
                    RetrieveVerifyCodeView retrieveVerifyCodeView3 = areaListPresenter.view;
                    if (retrieveVerifyCodeView3 != null) {
                        retrieveVerifyCodeView3.showError(TextManager.Companion.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            case 5:
                // A failed product lookup of the React Native panel: loading ends and the error is
                // shown, as OperateModule's own request does.
                OperateModule operateModule = (OperateModule) this.target;
                Throwable operateError = (Throwable) obj;
                // With no view to call, the message goes to a short toast instead.
                operateModule.dismissLoading();
                if (operateError instanceof ApiException) {
                    ToastUtil.showShortToast(((ApiException) operateError).getDisplayMessage());
                } else {
                    MiscUtils.logThrowable(operateError, Logger.instance, OperateModule.class.getSimpleName());
                    ToastUtil.showShortToast(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                }
                return;
            case 6:
                // Kind 6: a BleService request failed. The error is only logged, with the
                // service's tag; nothing is shown to the user.
                BleService bleService = (BleService) this.target;
                Throwable bleError = (Throwable) obj;
                Intrinsics.checkNotNullParameter(bleService, "this$0");
                if (!(bleError instanceof ApiException)) {
                    MiscUtils.logThrowable(bleError, Logger.instance, bleService.getLogTag());
                    return;
                }
                // API errors go through logApiError, other throwables through logThrowable.
                EventMsgFactory.logApiError((ApiException) bleError, Logger.instance, bleService.getLogTag());
                return;
            case 10:
                // Kind 10: target is the success function itself; the AliossFileNameBean from the
                // reply is handed to it, and its return value is dropped.
                Function1 success = (Function1) this.target;
                Optional fileNameOptional = (Optional) obj;
                Intrinsics.checkNotNullParameter(success, "$success");
                success.invoke((AliossFileNameBean) fileNameOptional.get());
                return;
            default:
                // Default: a sensor history upload failed. The error is logged by the same
                // ApiException split as kind 6.
                SensorHistoryManager sensorHistoryManager = (SensorHistoryManager) this.target;
                Throwable uploadError = (Throwable) obj;
                Intrinsics.checkNotNullParameter(sensorHistoryManager, "this$0");
                if (!(uploadError instanceof ApiException)) {
                    MiscUtils.logThrowable(uploadError, Logger.instance, sensorHistoryManager.tag);
                } else {
                    EventMsgFactory.logApiError((ApiException) uploadError, Logger.instance, sensorHistoryManager.tag);
                }
                // The flag is cleared before reportStatus(-1), so the status report already sees
                // no upload running.
                sensorHistoryManager.uploading = false;
                sensorHistoryManager.reportStatus(-1);
                return;
        }
    }

    @Override
    public final void onClick(QMUIBottomSheet sheet, View itemView, int i, String tag) {
        // The sheet lists album at index 0 and camera at index 1. It is dismissed in every case,
        // and any other index does nothing more.
        BackgroundSelectFragment backgroundSelectFragment = (BackgroundSelectFragment) this.target;
        Intrinsics.checkNotNullParameter(backgroundSelectFragment, "this$0");
        sheet.dismiss();
        if (i != 0) {
            if (i == 1) {
                backgroundSelectFragment.checkCameraPermission();
                return;
            }
            return;
        }
        // Each choice only asks for its permission; what follows is left to the fragment.
        backgroundSelectFragment.checkAlbumPermission();
    }

    @Override
    public final void onMonthChange(int i, int i2) {
        Plan801CalendarFragment plan801CalendarFragment = (Plan801CalendarFragment) this.target;
        Intrinsics.checkNotNullParameter(plan801CalendarFragment, "this$0");
        // Both fields are set before the label update and the load, so each of them works on the
        // newly shown month.
        plan801CalendarFragment.selectedYear = i;
        plan801CalendarFragment.selectedMonth = i2;
        plan801CalendarFragment.updateDateLabel();
        plan801CalendarFragment.loadMonth(plan801CalendarFragment.selectedYear, plan801CalendarFragment.selectedMonth);
    }

    @Override
    public final void onActivityResult(Object obj) {
        // Only type 7 has its own case; every other type is handled as the permission result.
        switch (this.type) {
            case 7:
                AccountSettingsFragment accountSettingsFragment = (AccountSettingsFragment) this.target;
                ActivityResult activityResult = (ActivityResult) obj;
                Intrinsics.checkNotNullParameter(accountSettingsFragment, "this$0");
                // -1 is Activity.RESULT_OK; a cancelled or failed result leaves everything as it
                // was.
                if (activityResult.getResultCode() == -1) {
                    Intent intent = activityResult.getData();
                    Uri uri;
                    // Prefer the picked image, else the photo just taken by the camera
                    if (intent == null || (uri = intent.getData()) == null) {
                        uri = accountSettingsFragment.getCameraImageUri();
                    }
                    // The chosen URI is stored back even when it came from the intent, so the
                    // fragment keeps the image that is about to be cropped.
                    accountSettingsFragment.setCameraImageUri(uri);
                    if (uri != null) {
                        PictureHelper.startCrop(accountSettingsFragment, uri, 0);
                    } else {
                        // Neither the intent nor the camera gave a URI, so there is nothing to
                        // crop and an error is shown.
                        accountSettingsFragment.showError(TextManager.Companion.getText(StringKey.READING_IMAGE_ERROR));
                    }
                }
                return;
            default:
                WifiLocationPermissionHelper wifiLocationPermissionHelper = (WifiLocationPermissionHelper) this.target;
                // The map holds one Boolean result per requested permission.
                Map map = (Map) obj;
                Intrinsics.checkNotNullParameter(wifiLocationPermissionHelper, "this$0");
                // Any single denial takes this branch; for example, one true and one false result
                // marks WIFI_BLE as handled, checks the permissions again and refreshes the Wi-Fi
                // info.
                if (map.containsValue(Boolean.FALSE)) {
                    wifiLocationPermissionHelper.getPermissionResults().put("WIFI_BLE", Boolean.TRUE);
                    wifiLocationPermissionHelper.checkPermissions();
                    wifiLocationPermissionHelper.updateWifiInfo();
                    return;
                }
                // All requested permissions were granted, so the location and Wi-Fi state is
                // checked next.
                wifiLocationPermissionHelper.checkLocationAndWifi();
                return;
        }
    }
}
