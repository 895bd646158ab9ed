/*
 * Runs one of several deferred UI tasks, chosen by the integer `type`, against a `target` and
 * `payload` whose runtime types depend on that type. The branches cover an event list reload,
 * pushing a language JSON into a WebView, updating or registering a Bluetooth auto device,
 * navigating after a main device is added, polling realtime sub-device state, and setting the
 * status bar icon style. Each branch casts its two objects, checks them for null, acts and
 * returns. Any throwable escaping `run` is rethrown unchecked through `rethrow`.
 */
package app.dispatch2;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.BleAutoDeviceBean;
import com.lorrotor.homgar.bean.DevicePanel;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.presenter.EventPresenter;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpEventFragment;
import com.lorrotor.homgar.ui.activity.ChartWebActivity;
import com.lorrotor.homgar.ui.fragment.QuickGuideFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoMainFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;
import com.lorrotor.homgar.ui.fragment.device.DeviceRecordWebFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFFragment;
import com.lorrotor.homgar.utils.GlobalModelUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import adapter.SpEventAdapter;
import app.activity.ReactViewUtils;
import app.ui.adapter.AddAutoMainDeviceAdapter;
import com.lorrotor.homgar.smartPlus.bean.DeviceBean;
import app.device.BleDevicePresenter;
import app.device.SubDeviceAddConsumer;
import app.device.SubDeviceStatusPresenter;
import app.device.mvp.BleAutoDeviceView;
import app.helpers.AppUtils;
import app.base.BaseView;
import navigation.DeviceNavigator;
import app.statusbar.StatusBarHelper;
import app.text.Logger;
import app.util.ExceptionUtil;
import events.EventCatalog;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TaskRunnable implements Runnable {
    /**
     * Values 8 through 15 have their own branch; any other value falls to the status-bar default.
     */
    public final int type;
    /**
     * Its meaning depends on `type`: for 9, 10 and 14 it is the JSON string, for 13 the main
     * device ID, and for 11 and 12 it is the fragment, with the roles of `target` and `payload`
     * swapped.
     */
    public final Object payload;
    public final Object target;

    public TaskRunnable(Object target, int type, Object payload) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Wraps the whole switch so that failures, including uninitialized-property errors, leave
        // through `rethrow`.
        try {
            int taskType = type;
            // Reused per branch: case 8 only passes it as false, and case 12 sets it when a
            // non-empty display model exists.
            boolean flag = false;
            // Never assigned, so case 8 passes a null event code when no event type is set.
            Integer missingCode = null;
            switch (taskType) {
                case 8:
                    {
                        SpEventFragment fragment = (SpEventFragment) target;
                        com.qmuiteam.qmui.arch.effect.EffectHandler handler = (com.qmuiteam.qmui.arch.effect.EffectHandler) payload;
                        // Throws if either cast object is null, before any UI work.
                        Intrinsics.checkNotNullParameter(fragment, "this$0");
                        Intrinsics.checkNotNullParameter(handler, "this$1");
                        Logger logger = Logger.instance;
                        int defaultMode = SpEventFragment.DEFAULT_MODE;
                        String tag = fragment.tag;
                        logger.getClass();
                        Logger.logError(tag, "runAfterResumed");
                        // Both branches clear the list and push it to the adapter before
                        // reloading. Because the list is empty right after clearing, load-more is
                        // always disabled here. With neither panel nor event type, the full list
                        // loads from offset 0; otherwise a filtered query runs.
                        if (fragment.devicePanel == null && fragment.eventType == null) {
                            fragment.eventList.clear();
                            SpEventAdapter adapter = fragment.adapter;
                            if (adapter == null) {
                                // The adapter and refresh layout are late-initialized, so this
                                // must run after the view is built or it throws.
                                Intrinsics.throwUninitializedPropertyAccessException("adapter");
                                throw null;
                            }
                            adapter.updateData(fragment.eventList);
                            SmartRefreshLayout layout = fragment.refreshLayout;
                            if (layout == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("refreshLayout");
                                throw null;
                            }
                            layout.setEnableLoadMore(fragment.eventList.size() != 0 ? true : flag);
                            fragment.getPresenter().loadEvents(0, 0L, 0L);
                        } else {
                            fragment.eventList.clear();
                            SpEventAdapter adapter = fragment.adapter;
                            if (adapter == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("adapter");
                                throw null;
                            }
                            adapter.updateData(fragment.eventList);
                            SmartRefreshLayout layout = fragment.refreshLayout;
                            if (layout == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("refreshLayout");
                                throw null;
                            }
                            layout.setEnableLoadMore(fragment.eventList.size() != 0);
                            DevicePanel panel = fragment.devicePanel;
                            Unit unit;
                            if (panel != null) {
                                // The panel ID is split on "_": "ab_2_5" gives base "ab", index 2
                                // and sub-index 5; "ab_2" gives index 2 and sub-index 1; any other
                                // part count, such as "ab", gives index 0 and no sub-index. A
                                // non-numeric part throws `NumberFormatException`.
                                List parts = StringsKt.split(panel.getID(), new String[]{"_"}, false, 0);
                                int size = parts.size();
                                Integer index;
                                String baseId;
                                Integer subIndex;
                                if (size != 2) {
                                    if (size != 3) {
                                        baseId = (String) parts.get(0);
                                        index = 0;
                                        subIndex = null;
                                    } else {
                                        baseId = (String) parts.get(0);
                                        index = Integer.parseInt((String) parts.get(1));
                                        subIndex = Integer.parseInt((String) parts.get(2));
                                    }
                                } else {
                                    baseId = (String) parts.get(0);
                                    index = Integer.parseInt((String) parts.get(1));
                                    subIndex = 1;
                                }
                                EventPresenter presenter = fragment.getPresenter();
                                EventCatalog.Event event = fragment.eventType;
                                // The event code filter is null when no event type is selected.
                                presenter.queryEvents(event != null ? Integer.valueOf(event.code) : null, baseId, index, subIndex, null);
                                unit = Unit.INSTANCE;
                            } else {
                                unit = null;
                            }
                            // Reached with a null `unit` only when there is no panel, so the query
                            // filters by event type alone, with no device fields.
                            if (unit == null) {
                                EventPresenter presenter = fragment.getPresenter();
                                EventCatalog.Event event = fragment.eventType;
                                presenter.queryEvents(event != null ? Integer.valueOf(event.code) : missingCode, null, null, null, null);
                            }
                        }
                        return;
                    }
                case 9:
                    {
                        ChartWebActivity activity = (ChartWebActivity) target;
                        String jsonString = (String) payload;
                        Intrinsics.checkNotNullParameter(activity, "this$0");
                        Intrinsics.checkNotNullParameter(jsonString, "$jsonString");
                        // The WebView field must already be set or this throws. The JSON is handed
                        // to `window.setLangConfig` as a single-quoted JavaScript literal.
                        // Backslashes are doubled before quotes are escaped; in the reverse order
                        // the backslash added before a quote would be doubled too. For example,
                        // a'b becomes a\'b.
                        WebView webView = activity.webView;
                        if (webView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        // Escape backslashes and quotes for a single-quoted JavaScript string literal
                        webView.loadUrl(AppUtils.newBuilderWith("javascript:window.setLangConfig('")
                                .append(StringsKt.replace(StringsKt.replace(jsonString, "\\", "\\\\", false), "'", "\\'", false))
                                .append("')").toString());
                        return;
                    }
                case 10:
                    {
                        QuickGuideFragment fragment = (QuickGuideFragment) target;
                        String jsonString = (String) payload;
                        int defaultIndex = QuickGuideFragment.DEFAULT_INDEX;
                        Intrinsics.checkNotNullParameter(fragment, "this$0");
                        Intrinsics.checkNotNullParameter(jsonString, "$jsonString");
                        // Same escaping and call as case 9, applied to this fragment's content
                        // WebView.
                        WebView view = fragment.wvContent;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("wvContent");
                            throw null;
                        }
                        // Escape backslashes and quotes for a single-quoted JavaScript string literal
                        view.loadUrl(AppUtils.newBuilderWith("javascript:window.setLangConfig('")
                                .append(StringsKt.replace(StringsKt.replace(jsonString, "\\", "\\\\", false), "'", "\\'", false))
                                .append("')").toString());
                        return;
                    }
                case 11:
                    {
                        BleAutoDeviceBean device = (BleAutoDeviceBean) target;
                        AddAutoMainFragment fragment = (AddAutoMainFragment) payload;
                        AddAutoMainFragment.Companion companion = AddAutoMainFragment.Companion;
                        Intrinsics.checkNotNullParameter(device, "$device");
                        Intrinsics.checkNotNullParameter(fragment, "this$0");
                        // Sets error code 3 on the device, then redraws its row at the position
                        // being added. `addNowPosition` must be non-null, or `checkNotNull`
                        // throws.
                        device.setErrorCode(3);
                        AddAutoMainDeviceAdapter adapter = fragment.deviceAdapter;
                        if (adapter == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("deviceAdapter");
                            throw null;
                        }
                        Integer position = fragment.addNowPosition;
                        Intrinsics.checkNotNull(position);
                        adapter.updateItem(device, position, 7);
                        return;
                    }
                case 12:
                    {
                        DeviceBean device = (DeviceBean) target;
                        BaseMvpFragment fragment = (AddAutoMainFragment) payload;
                        AddAutoMainFragment.Companion companion = AddAutoMainFragment.Companion;
                        Intrinsics.checkNotNullParameter(device, "$device");
                        Intrinsics.checkNotNullParameter(fragment, "this$0");
                        GlobalModelUtils.Companion companionUtils = GlobalModelUtils.Companion;
                        String modelName = device.model;
                        companionUtils.getClass();
                        ProductModel.DeviceModel model = GlobalModelUtils.Companion.findModelByModelName(modelName);
                        if (model != null) {
                            String displayModel = model.getDisplayModel();
                            // The flag is set only when the model is known and its display model
                            // is non-empty; otherwise the raw model name is used.
                            if (displayModel != null && (displayModel.length() > 0 ? 1 : 0) == 1) {
                                flag = true;
                            }
                        }
                        String displayModel;
                        if (flag) {
                            displayModel = model.getDisplayModel();
                        } else {
                            displayModel = device.model;
                        }
                        BleDevicePresenter presenter = (BleDevicePresenter) fragment.getPresenter();
                        String homeId = AppUtils.getHomeId(Business.INSTANCE);
                        // A null display name is sent as an empty string, while the home ID, IoT
                        // ID and model must be non-null.
                        String name = displayModel == null ? "" : displayModel;
                        String iotId = device.iotId;
                        String deviceModel = device.model;
                        Intrinsics.checkNotNullParameter(homeId, "hid");
                        Intrinsics.checkNotNullParameter(iotId, "iotId");
                        Intrinsics.checkNotNullParameter(deviceModel, "deviceModel");
                        // Builds the JSON body with hid, name, iotId and model, and posts it as
                        // UTF-8 JSON through the presenter's client.
                        JSONObject object = new JSONObject();
                        object.put("hid", homeId);
                        object.put("name", name);
                        object.put("iotId", iotId);
                        object.put("model", deviceModel);
                        RequestBody.Companion companion2 = RequestBody.Companion;
                        String json = object.toString();
                        Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
                        RequestBody body = companion2.create(json,
                                MediaType.Companion.parse("application/json; charset=utf-8"));
                        Observable observable = BaseObservableKt.configuration(presenter.homgarClient.addDevice(body));
                        BaseView view = presenter.view;
                        // The presenter's view must be attached, since the request is bound to its
                        // lifecycle through `bindLifecycle`.
                        Intrinsics.checkNotNull(view);
                        ((ObservableSubscribeProxy) observable.as(((BleAutoDeviceView) view).bindLifecycle())).subscribe(new RequestCallback(presenter, 5), new SubDeviceAddConsumer(presenter, 1));
                        return;
                    }
                case 13:
                    {
                        String mid = (String) payload;
                        AddMainDeviceFragment fragment = (AddMainDeviceFragment) target;
                        AddMainDeviceFragment.Companion companion = AddMainDeviceFragment.Companion;
                        Intrinsics.checkNotNullParameter(mid, "$MID");
                        Intrinsics.checkNotNullParameter(fragment, "this$0");
                        MainDevice mainDevice = Business.INSTANCE.getMainDevice(mid);
                        Bundle bundle = new Bundle();
                        bundle.putString("MID", mid);
                        // Navigation happens only when the main device is known locally and the
                        // fragment has a host activity. The bundle carries the ID under "MID".
                        if (mainDevice != null) {
                            HomGarBaseActivity activity = ReactViewUtils.getHomGarActivity(fragment);
                            if (activity != null) {
                                DeviceNavigator.navigate(activity, mid, mainDevice.getModelCode(), bundle);
                            }
                        }
                        // Runs whether or not navigation happened, so the add-device flow closes
                        // either way.
                        HomgarApp.Companion.getInstance().finishAddDeviceActivities();
                        return;
                    }
                case 14:
                    {
                        DeviceRecordWebFragment fragment = (DeviceRecordWebFragment) target;
                        String jsonString = (String) payload;
                        Intrinsics.checkNotNullParameter(fragment, "this$0");
                        Intrinsics.checkNotNullParameter(jsonString, "$jsonString");
                        WebView view = fragment.webView;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("wvContent");
                            throw null;
                        }
                        // Escape backslashes and quotes for a single-quoted JavaScript string literal
                        view.loadUrl(AppUtils.newBuilderWith("javascript:window.setLangConfig('")
                                .append(StringsKt.replace(StringsKt.replace(jsonString, "\\", "\\\\", false), "'", "\\'", false))
                                .append("')").toString());
                        return;
                    }
                case 15:
                    {
                        HCS008FRFFragment.WaterRefreshThread thread = (HCS008FRFFragment.WaterRefreshThread) target;
                        HCS008FRFFragment fragment = (HCS008FRFFragment) payload;
                        Intrinsics.checkNotNullParameter(thread, "this$0");
                        Intrinsics.checkNotNullParameter(fragment, "this$1");
                        try {
                            // A stopped thread skips the poll entirely, so stopping it needs no
                            // other cleanup here.
                            if (!thread.getStopped()) {
                                long currentTimeMillis = System.currentTimeMillis();
                                // The server time offset is scaled by 1000 before being added to
                                // local milliseconds. For example, an offset of 5 with a clock of
                                // 1,000,000 gives 1,005,000.
                                long timestamp = Business.INSTANCE.getApiTimeDiff() * 1000 + currentTimeMillis;
                                Logger logger = Logger.instance;
                                int defaultIndex = HCS008FRFFragment.defaultIndex;
                                String tag = fragment.tag;
                                String message = "timestamp:" + timestamp + ", lastSubscribeTime:" + fragment.getLastTimestamp();
                                logger.getClass();
                                Logger.logError(tag, message);
                                // While the adjusted time has reached the last subscribe time,
                                // this renews the realtime subscription, which needs a main device
                                // with an IoT ID or nothing happens. Otherwise it fetches the
                                // current state once.
                                if (timestamp >= fragment.getLastTimestamp()) {
                                    SubDeviceStatusPresenter presenter = fragment.getPresenter();
                                    String mainId = fragment.getMainId();
                                    int subAddress = fragment.getSubAddress();
                                    MainDevice device = fragment.getMainDevice();
                                    if (device != null) {
                                        String iotId = device.getIotId();
                                        if (iotId != null) {
                                            presenter.subscribeRealtime(subAddress, mainId, iotId);
                                        }
                                    }
                                } else {
                                    SubDeviceStatusPresenter presenter = fragment.getPresenter();
                                    String mainId = fragment.getMainId();
                                    presenter.fetchRealtimeState(fragment.getSubAddress(), mainId);
                                }
                            }
                        } catch (Exception e) {
                            Logger logger = Logger.instance;
                            int defaultIndex = HCS008FRFFragment.defaultIndex;
                            String tag = fragment.tag;
                            String message = ExceptionUtil.getStackTrace(e);
                            logger.getClass();
                            Logger.logError(tag, message);
                        }
                        return;
                    }
                default:
                    {
                        Activity activity = (Activity) target;
                        String style = (String) payload;
                        // The activity itself is not null-checked here, only the style string.
                        Intrinsics.checkNotNullParameter(style, "$style");
                        View decorView = activity.getWindow().getDecorView();
                        Window window = activity.getWindow();
                        int sdkInt = Build.VERSION.SDK_INT;
                        // Only the exact style "dark" asks for a light status bar, meaning dark
                        // icons; any other string clears it. API 30 and up uses the window-only
                        // helper, 26 to 29 the API 26 helper, and lower levels the API 23 one.
                        if (sdkInt >= 30) {
                            new StatusBarHelper.Api30(window).setLightStatusBar(Intrinsics.areEqual(style, "dark"));
                        } else {
                            (sdkInt >= 26 ? new StatusBarHelper.Api26(window, decorView) : new StatusBarHelper.Api23(window, decorView))
                                    .setLightStatusBar(Intrinsics.areEqual(style, "dark"));
                        }
                        return;
                    }
            }
        } catch (Throwable throwable) {
            // `rethrow` always throws, so the `throw` here only tells the compiler that control
            // ends.
            throw rethrow(throwable);
        }
    }

    /**
     * Equivalent to the three-argument constructor with type 13 and the main device ID as payload.
     */
    public TaskRunnable(AddMainDeviceFragment fragment, String mid) {
        type = 13;
        payload = mid;
        target = fragment;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked because of erasure, and `T` is inferred as an unchecked type at
        // the call site, so checked exceptions pass through unwrapped.
        throw (T) thrown;
    }
}
