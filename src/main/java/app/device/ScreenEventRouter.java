/*
 * Single callback object that dispatches Rx results, activity results, pull-to-refresh and
 * bottom-sheet clicks to the screen, service or function held in owner. In accept and
 * onActivityResult, kind picks both the arm and the type owner is cast to, so each instance must
 * be built with an owner that matches its kind. onRefresh always treats owner as a HomeFragment
 * and onClick as an AccountSettingsFragment, whatever the kind. The presenter error arms share one
 * pattern: hide loading, then show the API display message for an ApiException, or log the
 * throwable and show the generic unknown-error text.
 */
package app.device;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResultCallback;

import app.device.mvp.BackActionListener;
import app.device.mvp.RetrieveVerifyCodeView;
import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import app.home.actions.FeedbackDialogClearCallback;
import app.home.actions.FeedbackDialogResetCallback;
import app.home.actions.FeedbackDialogSettingsCallback;
import app.home.actions.FeedbackPermissionRequestAction;
import app.text.BleDeviceConnector;
import app.text.Logger;
import app.text.OssUploadHelper;
import text.StringKey;
import app.text.TextManager;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.bean.AliTokenBean;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.service.aliLinkkit.AliMqttService;
import com.lorrotor.homgar.ui.fragment.FaqFragment;
import com.lorrotor.homgar.ui.fragment.FeedbackFragment;
import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.lorrotor.homgar.ui.fragment.account.AccountSettingsFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import android.view.View;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import app.base.BasePresenter;
import app.base.BaseView;
import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import io.reactivex.functions.Consumer;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import org.greenrobot.eventbus.EventBus;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

public final class ScreenEventRouter implements Consumer, ActivityResultCallback, OnRefreshListener, QMUIBottomSheet.BottomListSheetBuilder.OnSheetItemClickListener {

    /**
     * A kind meant for one method must not reach the other, because each method's default arm
     * casts owner to a different type.
     */
    public final int kind;
    /**
     * Untyped target; its real type is fixed only by kind, or by which method is called.
     */
    public final Object owner;

    public ScreenEventRouter(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override
    public final void accept(Object obj) {
        BasePresenter prime;
        TextManager.TextLookup textLookup;
        Throwable error;
        // Kinds 3 and 4, and any other unlisted value, fall to the default arm here and cast owner
        // to BleDeviceConnector.
        switch (this.kind) {
            case 0:
                prime = (TimerPresenter) this.owner;
                error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(prime, "this$0");
                BaseView subDeviceParamView = (BackActionListener) prime.view;
                if (subDeviceParamView != null) {
                    subDeviceParamView.hideLoading();
                }
                // ApiException carries user-facing text. Any other throwable is logged under the
                // presenter's tag and replaced by the unknown-error string.
                if (error instanceof ApiException) {
                    subDeviceParamView = (BackActionListener) prime.view;
                    if (subDeviceParamView != null) {
                        subDeviceParamView.showError(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, prime.tag);
                    subDeviceParamView = (BackActionListener) prime.view;
                    if (subDeviceParamView != null) {
                        textLookup = TextManager.lookup;
                        StringKey stringKey = StringKey.UNKNOWN_ERROR;
                        textLookup.getClass();
                        subDeviceParamView.showError(textLookup.getText(stringKey));
                    }
                }
                return;
            case 1:
                prime = (AccountVerifyPresenter) this.owner;
                error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(prime, "this$0");
                RetrieveVerifyCodeView retrieveVerifyCodeView = (RetrieveVerifyCodeView) prime.view;
                if (retrieveVerifyCodeView != null) {
                    retrieveVerifyCodeView.hideLoading();
                }
                // Same handling as kind 0, aimed at the verify-code view instead.
                if (error instanceof ApiException) {
                    BaseView retrieveVerifyCodeView2 = (RetrieveVerifyCodeView) prime.view;
                    if (retrieveVerifyCodeView2 != null) {
                        retrieveVerifyCodeView2.showError(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, prime.tag);
                    BaseView retrieveVerifyCodeView3 = (RetrieveVerifyCodeView) prime.view;
                    if (retrieveVerifyCodeView3 != null) {
                        textLookup = TextManager.lookup;
                        StringKey stringKey2 = StringKey.UNKNOWN_ERROR;
                        textLookup.getClass();
                        retrieveVerifyCodeView3.showError(textLookup.getText(stringKey2));
                    }
                }
                return;
            case 2:
                ((AliMqttService) this.owner).onIotInfoReceived((Optional) obj);
                return;
            case 8:
                // Here owner is a callback rather than a screen, and it receives the unwrapped
                // token bean.
                Function1 success = (Function1) this.owner;
                Optional result = (Optional) obj;
                OssUploadHelper ossUploadHelper = OssUploadHelper.instance;
                Intrinsics.checkNotNullParameter(success, "$success");
                success.invoke((AliTokenBean) result.get());
                return;
            default:
                BleDeviceConnector bleDeviceConnector = (BleDeviceConnector) this.owner;
                error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(bleDeviceConnector, "this$0");
                // There is no view to update, so the error is only logged under the connector's
                // tag. API exceptions and other throwables go to different logging helpers.
                if (error instanceof ApiException) {
                    EventMsgFactory.logApiException((ApiException) error, Logger.instance, bleDeviceConnector.logTag);
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, bleDeviceConnector.logTag);
                    return;
                }
        }
    }
    @Override
    public final void onClick(QMUIBottomSheet dialog, View itemView, int index, String tag) {

        AccountSettingsFragment accountSettingsFragment = (AccountSettingsFragment) owner;
        int requestCode = AccountSettingsFragment.defaultValue;
        Intrinsics.checkNotNullParameter(accountSettingsFragment, "this$0");
        dialog.dismiss();
        if (index == 0) {
            accountSettingsFragment.requestAlbumPermission();
        } else if (index == 1) {
            accountSettingsFragment.requestCameraPermission();
        }
    }
    @Override
    public final void onRefresh(RefreshLayout it) {
        BaseMvpFragment fragment = (HomeFragment) this.owner;
        HomeFragment.Companion companion = HomeFragment.Companion;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Intrinsics.checkNotNullParameter(it, "it");

        // A refresh event is posted in multi mode on the default EventBus before the presenter
        // reloads the home.
        EventMsg createMultiBaseEventMsg = new EventMsg();
        createMultiBaseEventMsg.setMode("multi");
        Action action = Action.HOME_INFO_REFRESH;
        createMultiBaseEventMsg.setAction(action);
        EventBus inst = EventBus.getDefault();
        inst.post(createMultiBaseEventMsg);

        HomeTabPresenter homePresenter = (HomeTabPresenter) fragment.getPresenter();

        // With no cached home, or a home without a hid, the id falls back to an empty string, and
        // loadHome is still called.
        Home mHome = Business.INSTANCE.getMHome();
        String hid;
        String str = "";
        if (mHome != null && (hid = mHome.getHid()) != null) {
            str = hid;
        }
        homePresenter.loadHome(-1L, str);
    }
    @Override
    public final void onActivityResult(Object obj) {
        Intent data;

        switch (kind) {
            case 3:
                FaqFragment fs = (FaqFragment) owner;
                ActivityResult result = (ActivityResult) obj;

                int defaultIndex = FaqFragment.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(fs, "this$0");
                // Without a pending WebView file-chooser callback there is nothing to answer, so
                // the result is dropped.
                if (fs.getFilePathCallback() == null) {
                    return;
                }
                // -1 is RESULT_OK. If the result is OK, no data URI came back and a camera URI is
                // stored, the chooser is answered with that URI as a one-element array. Any other
                // combination, including a cancelled result, is parsed by FileChooserParams.
                if (result.getResultCode() == -1 && ((data = result.getData()) == null || data.getData() == null) && fs.getCameraImageUri() != null) {
                    ValueCallback<Uri[]> callback = fs.getFilePathCallback();
                    if (callback != null) {
                        Uri[] uriArr = new Uri[1];
                        // Runs exactly once, filling index 0 and asserting that the camera URI is
                        // non-null.
                        for (int index = 0; index <= 0; index++) {
                            uriArr[index] = fs.getCameraImageUri();
                            Intrinsics.checkNotNull(uriArr[index]);
                        }
                        callback.onReceiveValue(uriArr);
                    }
                } else {
                    ValueCallback<Uri[]> valueCallback = fs.getFilePathCallback();
                    if (valueCallback != null) {
                        valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
                    }
                }
                return;
            case 4:
                FeedbackFragment feedbackFragment = (FeedbackFragment) this.owner;
                Map map = (Map) obj;

                int requestCode = FeedbackFragment.REQUEST_CODE;
                Intrinsics.checkNotNullParameter(feedbackFragment, "this$0");

                // Only permission results that include CAMERA are handled; all others are ignored.
                if (map.containsKey("android.permission.CAMERA")) {
                    boolean containsValue = map.containsValue(Boolean.FALSE);
                    boolean permanentlyDenied = false;
                    // If nothing was refused, the fragment requests the camera permission.
                    // Otherwise the refused entries are collected to decide which dialog to show.
                    if (containsValue) {
                        LinkedHashMap linkedHashMap = new LinkedHashMap();

                        Set set = map.entrySet();

                        Iterator it = set.iterator();
                        while (it.hasNext()) {
                            Object next2 = it.next();
                            if (!((Boolean) ((Map.Entry) next2).getValue()).booleanValue()) {
                                linkedHashMap.put(((Map.Entry) next2).getKey(), ((Map.Entry) next2).getValue());
                            }
                        }

                        Set<Map.Entry<String, Boolean>> entrySet2 = linkedHashMap.entrySet();

                        Iterator it2 = entrySet2.iterator();
                        while (it2.hasNext()) {
                            // shouldShowRequestPermissionRationale returns false for a refused
                            // permission once the system will no longer prompt for it. One such
                            // entry is enough to mark the whole result as permanently denied.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(feedbackFragment.requireActivity(), (String) ((Map.Entry) it2.next()).getKey())) {
                                permanentlyDenied = true;
                            }
                        }

                        // When permanently denied, the dialog's confirm button is the settings
                        // button. Otherwise the confirm button runs
                        // FeedbackPermissionRequestAction, and cancel uses a different callback.
                        if (permanentlyDenied) {
                            HintDialog.DialogBuilder builder = new HintDialog.DialogBuilder(feedbackFragment.getAppContext());
                            MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_PERM_DENIED_HINT, builder);
                            builder.setCancelListener(TextManager.lookup.getText(StringKey.BUTTON_CANCEL_TEXT), new FeedbackDialogResetCallback(feedbackFragment));
                            builder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_SETTINGS_TEXT), new FeedbackDialogSettingsCallback(feedbackFragment));
                            builder.fitHintGravity(false).show();
                        } else {
                            HintDialog.DialogBuilder builder = new HintDialog.DialogBuilder(feedbackFragment.getAppContext());
                            MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_GET_CAMERA_PERM_COMMON_HINT, builder);
                            builder.setCancelListener(TextManager.lookup.getText(StringKey.BUTTON_CANCEL_TEXT), new FeedbackDialogClearCallback(feedbackFragment));
                            builder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_CONFIRM_TEXT), new FeedbackPermissionRequestAction(feedbackFragment));
                            builder.fitHintGravity(false).show();
                        }
                    } else {
                        feedbackFragment.requestCameraPermission();
                    }
                }
                return;
            default:
                AddMainDeviceWifiFragment addMainDeviceWifiFragment = (AddMainDeviceWifiFragment) this.owner;
                Map map2 = (Map) obj;

                AddMainDeviceWifiFragment.Companion companion3 = AddMainDeviceWifiFragment.Companion;
                Intrinsics.checkNotNullParameter(addMainDeviceWifiFragment, "this$0");
                // Any refused permission sets the WIFI_BLE hint flag, then rechecks permissions
                // and refreshes the Wi-Fi info. A fully granted map, or an empty one, goes on to
                // the Wi-Fi condition check.
                if (map2.containsValue(Boolean.FALSE)) {
                    addMainDeviceWifiFragment.permHintFlags.put("WIFI_BLE", Boolean.TRUE);
                    addMainDeviceWifiFragment.checkPermissions();
                    addMainDeviceWifiFragment.updateWifiInfo();
                } else {
                    addMainDeviceWifiFragment.checkWifiConditions();
                }
        }
    }
}
