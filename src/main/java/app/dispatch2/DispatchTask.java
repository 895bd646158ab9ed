/*
 * A single Runnable that carries an integer task id, a target object and a payload, and on run()
 * performs one of several unrelated jobs chosen by that id. The jobs include forwarding camera
 * callbacks, loading the saved current home and its devices, showing agreement and weather hint
 * dialogs, refreshing device adapters, reloading an event list and applying device styles. Several
 * jobs sleep briefly and then post follow-up work to the UI thread as a DeferredUiRunnable, so
 * those ids are run off the UI thread and chained in a fixed order. A checked InterruptedException
 * from any of those sleeps is rethrown unchecked.
 */
package app.dispatch2;

import app.activity.ReactViewUtils;
import app.data.store.LocalDataStore;
import app.device.HomeTabPresenter;
import app.device.DeviceNetworkPresenter;
import com.lorrotor.homgar.smartPlus.bean.DeviceBean;
import com.lorrotor.homgar.smartConfig.bean.FoundDevice;
import app.device.link.AvailabilityCallback;
import app.device.link.DeviceStateCallback;
import app.device.link.SessionStateCallback;
import app.home.actions.HomeCreatedAction;
import app.home.actions.LogoutAction;
import app.home.actions.OpenPrivacyAgreementAction;
import app.home.actions.WeatherHintPopAction;
import app.home.actions.WeatherHintRetryAction;
import app.text.Logger;
import app.text.PreferenceDelegate;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.AddAutoMainDeviceAdapter;
import adapter.SpEventAdapter;
import app.ui.adapter.TransferSubDeviceAdapter;
import events.EventCatalog;
import app.adddevice.AddMainDeviceDelayedTask;
import app.adddevice.AddMainDeviceTimeoutLauncher;
import io.reactivex.ObservableEmitter;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.AgreementUpdate;
import com.lorrotor.homgar.bean.BleAutoDeviceBean;
import com.lorrotor.homgar.bean.DevicePanel;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.presenter.EventPresenter;
import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.lorrotor.homgar.ui.fragment.PrivacyAndAgreementFragment;
import com.lorrotor.homgar.ui.fragment.WeatherForecastFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoMainFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;
import com.lorrotor.homgar.ui.fragment.device.EventFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFWarningFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4.HTV113FRF_V4AutoFlushingFragment;
import com.lorrotor.homgar.ui.fragment.device.HWG004WRF.HWG004WRFStyleFragment;
import com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2.HWS019WRF_V2StyleFragment;
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRF_V7StyleFragment;
import com.lorrotor.homgar.ui.fragment.device.TransferSubDeviceFragment;
import com.lorrotor.homgar.ui.fragment.home.HomeSettingsFragment;
import com.lorrotor.homgar.ui.widget.CountDownProgress;
import com.lorrotor.homgar.ui.widget.dialog.AgreementDialog;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Immutable after construction; everything run() needs comes from the three fields, and each id
 * expects specific runtime types for target and payload, so a mismatched pair fails with a
 * ClassCastException when run.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the switch branch in run(); ids with no case, for example 0, 1, 5 to 11 or anything
     * above 26, make run() return without doing anything.
     */
    public final int taskId;
    /**
     * The object the chosen job acts on, such as a callback holder, presenter or fragment; for id
     * 13 it is instead a possibly null AgreementUpdate.
     */
    public final Object target;
    /**
     * The second input of the job, cast per id; for id 13 it holds the fragment, swapped with
     * target.
     */
    public final Object payload;

    /**
     * Callers pass the target first and the id second, which differs from the field order.
     */
    public DispatchTask(Object target, int taskId, Object payload) {
        this.taskId = taskId;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Casts target and payload to the types its id expects and returns after the branch; none of
     * the branches returns a value to the caller, so results show up only as side effects on the
     * target, the shared Business instance or posted UI work.
     */
    @Override
    public void run() {
        // Only Thread.sleep in ids 17, 18, 21 and 22 can throw the caught InterruptedException.
        try {
            switch (taskId) {
                // Ids 2 to 4 unwrap the listener from a holder and pass the payload straight
                // through as a capture session, an opened camera device or a camera id string.
                case 2:
                    ((SessionStateCallback.Holder) target).listener.onReady((CameraCaptureSession) payload);
                    return;
                case 3:
                    ((DeviceStateCallback.Holder) target).listener.onOpened((CameraDevice) payload);
                    return;
                case 4:
                    ((AvailabilityCallback.Holder) target).listener.onCameraUnavailable((String) payload);
                    return;
                // Restores the saved current home into the shared Business state and then signals
                // completion through the emitter.
                case 12: {
                    HomeTabPresenter homeTabPresenter = (HomeTabPresenter) target;
                    ObservableEmitter fileEmitter = (ObservableEmitter) payload;
                    Business business = Business.INSTANCE;
                    // The preference key combines the share target, the fixed text
                    // "-current_home_" and the user id, so each user keeps a separate saved home;
                    // the default is an empty string.
                    PreferenceDelegate preferenceDelegate = new PreferenceDelegate(business.getSHARE_TARGET() + "-current_home_" + business.getUID(), "");
                    String str = (String) preferenceDelegate.getValue(HomeTabPresenter.propertyRefs[1]);
                    String uid = business.getUID();
                    // Whatever LocalDataStore returns replaces the current home, including null,
                    // so a stale home from an earlier user is not kept.
                    business.setMHome(LocalDataStore.getHome(str, uid));
                    Home mHome = business.getMHome();
                    // Devices are looked up only when both the home and its hid exist; otherwise
                    // the list is treated as empty.
                    ArrayList<MainDevice> devicesByHid = (mHome == null || mHome.getHid() == null) ? null : LocalDataStore.getDevicesByHid(mHome.getHid());
                    // An empty or missing result clears the existing device list in place instead
                    // of replacing it, so holders of that list see it emptied.
                    if (devicesByHid == null || devicesByHid.isEmpty()) {
                        business.getDeviceList().clear();
                    } else {
                        business.setDeviceList(devicesByHid);
                    }
                    // Emits one TRUE after the Business fields are updated, so subscribers can
                    // read the home and devices once it arrives.
                    fileEmitter.onNext(Boolean.TRUE);
                    return;
                }
                // With an agreement update, shows the agreement dialog; without one, may open the
                // settings page for a newly created home.
                case 13: {
                    AgreementUpdate agreementUpdate = (AgreementUpdate) target;
                    HomeFragment homeFragment = (HomeFragment) payload;
                    if (agreementUpdate != null) {
                        AgreementDialog.DialogBuilder dialogBuilder = new AgreementDialog.DialogBuilder(homeFragment.getAppContext());
                        // The dialog gets three actions built on the fragment: opening the privacy
                        // agreement, logging out on exit and continuing home creation on confirm.
                        dialogBuilder.bind(agreementUpdate, new OpenPrivacyAgreementAction(homeFragment));
                        dialogBuilder.setExitListener(new LogoutAction(homeFragment));
                        dialogBuilder.setConfirmListener(new HomeCreatedAction(homeFragment));
                        AgreementDialog agreementDialog = dialogBuilder.dialog;
                        // The dialog is stored on the fragment before showing so the fragment can
                        // reach it later; a null dialog is stored too and then not shown.
                        homeFragment.agreementDialog = agreementDialog;
                        if (agreementDialog != null) {
                            agreementDialog.show();
                        }
                    } else {
                        Business business2 = Business.INSTANCE;
                        // The createOnlyHome flag is cleared before the home is checked, so it
                        // triggers at most once, even when no current home exists and nothing is
                        // opened.
                        if (business2.getCreateOnlyHome()) {
                            business2.setCreateOnlyHome(false);
                            Home mHome2 = business2.getMHome();
                            if (mHome2 != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("HID", mHome2.getHid());
                                // The settings page gets the home id and a not_show_delete flag
                                // set to true.
                                bundle.putBoolean("not_show_delete", true);
                                HomeSettingsFragment homeSettingsFragment = new HomeSettingsFragment();
                                homeSettingsFragment.setArguments(bundle);
                                homeFragment.startFragment(homeSettingsFragment);
                            }
                        }
                    }
                    return;
                }
                // Sets the agreement page title; if the title view has not been initialized yet
                // this throws instead of silently skipping.
                case 14: {
                    PrivacyAndAgreementFragment privacyAndAgreementFragment = (PrivacyAndAgreementFragment) target;
                    String title = (String) payload;
                    TextView textView = privacyAndAgreementFragment.titleView;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvTitle");
                        // Never reached, because the call above always throws.
                        throw null;
                    }
                    textView.setText(title);
                    return;
                }
                // Shows a retry or cancel dialog only while the forecast data has not loaded and
                // no earlier hint dialog is still showing, so repeated failures do not stack
                // dialogs.
                case 15: {
                    WeatherForecastFragment weatherForecastFragment = (WeatherForecastFragment) target;
                    String hint = (String) payload;
                    if (!weatherForecastFragment.dataLoaded) {
                        Dialog hintDialog = weatherForecastFragment.hintDialog;
                        if (hintDialog == null || !hintDialog.isShowing()) {
                            HintDialog.DialogBuilder dialogBuilder2 = new HintDialog.DialogBuilder(weatherForecastFragment.getAppContext());
                            // The dialog cannot be dismissed by back press or outside touch, so
                            // the user must pick retry or cancel.
                            dialogBuilder2.dialog.setCancelable(false);
                            dialogBuilder2.dialog.setCanceledOnTouchOutside(false);
                            // An empty hint falls back to the localized weather failure text; for
                            // example "" becomes the GET_WEATHER_FAIL string, while any non-empty
                            // message is shown as given.
                            if (hint.length() == 0) {
                                hint = TextManager.TextLookup.getText(StringKey.GET_WEATHER_FAIL);
                            }
                            dialogBuilder2.setHintText(hint);
                            dialogBuilder2.setConfirmListener(TextManager.TextLookup.getText(StringKey.BUTTON_RETRY), new WeatherHintRetryAction(weatherForecastFragment));
                            dialogBuilder2.setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT), new WeatherHintPopAction(weatherForecastFragment));
                            // fitHintGravity(false) returns the built dialog, which is saved on
                            // the fragment so the isShowing check above can see it on the next
                            // call.
                            HintDialog fitHintGravity = dialogBuilder2.fitHintGravity(false);
                            weatherForecastFragment.hintDialog = fitHintGravity;
                            if (fitHintGravity != null) {
                                fitHintGravity.show();
                            }
                        }
                    }
                    return;
                }
                // Writes the payload device into the adapter row at addNowPosition, passing 4 as
                // the third argument; a null position fails checkNotNull and an unset adapter
                // throws.
                case 16: {
                    AddAutoMainFragment addAutoMainFragment = (AddAutoMainFragment) target;
                    BleAutoDeviceBean addNowDevice = (BleAutoDeviceBean) payload;
                    AddAutoMainDeviceAdapter addAutoMainDeviceAdapter = addAutoMainFragment.deviceAdapter;
                    if (addAutoMainDeviceAdapter != null) {
                        Integer num = addAutoMainFragment.addNowPosition;
                        Intrinsics.checkNotNull(num);
                        addAutoMainDeviceAdapter.updateItem(addNowDevice, num, 4);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("deviceAdapter");
                        throw null;
                    }
                }
                // Stops the presenter, waits one second on the current thread, then posts id 18
                // style follow-up work with the fragment and found device to the UI thread.
                case 17: {
                    AddMainDeviceApFragment addMainDeviceApFragment = (AddMainDeviceApFragment) target;
                    FoundDevice foundDevice = (FoundDevice) payload;
                    addMainDeviceApFragment.getPresenter().stop();
                    // The sleep blocks whichever thread runs this task, so this id is posted to a
                    // worker thread; running it on the UI thread would freeze the screen for a
                    // second.
                    Thread.sleep(1000L);
                    // If the fragment is detached or no activity is found after the wait, the
                    // follow-up is dropped and nothing else happens.
                    if (addMainDeviceApFragment.isAttachedToActivity()) {
                        Activity activity = ReactViewUtils.getHomGarActivity(addMainDeviceApFragment);
                        if (activity != null) {
                            activity.runOnUiThread(new DeferredUiRunnable(addMainDeviceApFragment, 18, foundDevice));
                        }
                        return;
                    }
                    return;
                }
                // Waits 1.5 seconds, then posts the device and fragment to the UI thread as id 20
                // work, only while the fragment is still attached to an activity.
                case 18: {
                    AddMainDeviceFragment addMainDeviceFragment = (AddMainDeviceFragment) target;
                    DeviceBean device = (DeviceBean) payload;
                    Thread.sleep(1500L);
                    if (addMainDeviceFragment.isAttachedToActivity()) {
                        Activity activity2 = ReactViewUtils.getHomGarActivity(addMainDeviceFragment);
                        if (activity2 != null) {
                            activity2.runOnUiThread(new DeferredUiRunnable(device, 20, addMainDeviceFragment));
                        }
                        return;
                    }
                    return;
                }
                // Runs on each timer tick while devices are being added: it dismisses old dialogs
                // and, once the wait is over, stops searching and either sends to the found
                // devices or reports a timeout.
                case 19: {
                    AddMainDeviceFragment addMainDeviceFragment2 = (AddMainDeviceFragment) target;
                    AddMainDeviceFragment.ElapsedTimer timer = (AddMainDeviceFragment.ElapsedTimer) payload;
                    ArrayList<HintDialog> dialogs = addMainDeviceFragment2.dialogs;
                    // Showing dialogs are first copied into a separate list, so dismissing them
                    // does not change the list being scanned.
                    ArrayList arrayList = new ArrayList();
                    for (Object obj : dialogs) {
                        if (((HintDialog) obj).isShowing()) {
                            arrayList.add(obj);
                        }
                    }
                    // Dismiss dialogs that have been showing for 30 s or more
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        HintDialog hintDialog = (HintDialog) it.next();
                        // The dialog's hintColor value is compared with the timer count as its
                        // start tick; for example count 45 and hintColor 10 give 35, so that
                        // dialog is dismissed, while hintColor 20 gives 25 and it stays.
                        if (timer.getCount() - hintDialog.hintColor >= 30) {
                            hintDialog.dismiss();
                        }
                    }
                    ArrayList<HintDialog> dialogs2 = addMainDeviceFragment2.dialogs;
                    boolean anyDialogActive = false;
                    for (HintDialog hintDialog2 : dialogs2) {
                        // A dialog in single button mode counts as active even when not showing,
                        // which also holds off the timeout.
                        if (hintDialog2.isShowing() || hintDialog2.singleButtonMode) {
                            anyDialogActive = true;
                            break;
                        }
                    }
                    // Keep waiting while a dialog is pending or less than 120 s have elapsed
                    boolean keepWaiting = true;
                    if (!anyDialogActive) {
                        // The progress view is only checked when no dialog is active, so an
                        // uninitialized view throws only in that case.
                        CountDownProgress countDownProgress = addMainDeviceFragment2.countDownProgress;
                        if (countDownProgress == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
                            throw null;
                        }
                        // For example with no active dialog, an elapsed time of 119 keeps waiting
                        // and 120 ends it.
                        if (countDownProgress.getElapsedTime() >= 120L) {
                            keepWaiting = false;
                        }
                    }
                    if (!keepWaiting) {
                        View view = addMainDeviceFragment2.loadingIcon;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ivLoading");
                            throw null;
                        }
                        view.clearAnimation();
                        ImageView imageView = addMainDeviceFragment2.loadingIcon;
                        if (imageView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ivLoading");
                            throw null;
                        }
                        // 4 is View.INVISIBLE, which hides the loading icon but keeps its layout
                        // space.
                        imageView.setVisibility(4);
                        // An empty selectedId means nothing was selected, and no devices are
                        // removed.
                        if (!Intrinsics.areEqual(addMainDeviceFragment2.selectedId, "")) {
                            int i3 = 0;
                            // The index advances only when nothing is removed, because removal
                            // shifts the next entry into the same slot; for example with selected
                            // S, the list A, S, S, B ends as A, B.
                            while (i3 < addMainDeviceFragment2.devices.size()) {
                                DeviceBean deviceBean = (DeviceBean) addMainDeviceFragment2.devices.get(i3);
                                if (Intrinsics.areEqual(deviceBean.deviceId, addMainDeviceFragment2.selectedId)) {
                                    addMainDeviceFragment2.devices.remove(deviceBean);
                                } else {
                                    i3++;
                                }
                            }
                        }
                        // The presenter is stopped before any sending, whether or not devices
                        // remain.
                        addMainDeviceFragment2.getPresenter().stop();
                        // With devices left, they are sent through the network presenter and a
                        // delayed task is started on a new thread; with none left, the timeout
                        // screen is launched on the UI thread if the fragment is still attached.
                        if (addMainDeviceFragment2.devices.size() != 0) {
                            ((DeviceNetworkPresenter) addMainDeviceFragment2.getPresenter()).sendToDevices(null, "", addMainDeviceFragment2.devices);
                            new Thread(new AddMainDeviceDelayedTask(addMainDeviceFragment2, 0)).start();
                            return;
                        } else if (addMainDeviceFragment2.isAttachedToActivity()) {
                            Activity activity3 = ReactViewUtils.getHomGarActivity(addMainDeviceFragment2);
                            if (activity3 != null) {
                                activity3.runOnUiThread(new AddMainDeviceTimeoutLauncher(addMainDeviceFragment2, 0));
                                return;
                            }
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                }
                // Clears and reloads the event list, choosing the query by whether a device panel
                // and an event type are set.
                case 20: {
                    EventFragment eventFragment = (EventFragment) target;
                    String tag = eventFragment.tag;
                    Logger.logError(tag, "runAfterResumed");
                    // With neither a panel nor an event type, the list is cleared and events load
                    // through loadEvents with zero arguments instead of queryEvents.
                    if (eventFragment.devicePanel == null && eventFragment.eventType == null) {
                        eventFragment.events.clear();
                        SpEventAdapter eventAdapter = eventFragment.adapter;
                        if (eventAdapter == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("adapter");
                            throw null;
                        }
                        eventAdapter.setEvents(eventFragment.events);
                        SmartRefreshLayout smartRefreshLayout = eventFragment.refreshLayout;
                        if (smartRefreshLayout == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("refreshLayout");
                            throw null;
                        }
                        // Load-more is enabled only when the events list has entries; right after
                        // the clear above, that depends on what setEvents left in it.
                        smartRefreshLayout.setEnableLoadMore(!eventFragment.events.isEmpty());
                        eventFragment.getPresenter().loadEvents(0, 0L, 0L);
                        return;
                    }
                    eventFragment.events.clear();
                    SpEventAdapter eventAdapter2 = eventFragment.adapter;
                    if (eventAdapter2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("adapter");
                        throw null;
                    }
                    eventAdapter2.setEvents(eventFragment.events);
                    SmartRefreshLayout smartRefreshLayout2 = eventFragment.refreshLayout;
                    if (smartRefreshLayout2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("refreshLayout");
                        throw null;
                    }
                    smartRefreshLayout2.setEnableLoadMore(true ^ eventFragment.events.isEmpty());
                    DevicePanel devicePanel = eventFragment.devicePanel;
                    Unit unit;
                    if (devicePanel != null) {
                        // Panel ids have the form "<id>_<index>" or "<id>_<index>_<subIndex>"
                        List parts = StringsKt.split(devicePanel.getID(), new String[]{"_"}, false, 0);
                        int size = parts.size();
                        String baseId;
                        Integer index;
                        Integer subIndex;
                        if (size == 2) {
                            baseId = (String) parts.get(0);
                            // Index parts are parsed with Integer.parseInt, so a non-numeric part
                            // throws NumberFormatException and no query is sent.
                            index = Integer.parseInt((String) parts.get(1));
                            subIndex = null;
                        } else if (size == 3) {
                            baseId = (String) parts.get(0);
                            index = Integer.parseInt((String) parts.get(1));
                            subIndex = Integer.parseInt((String) parts.get(2));
                        } else {
                            baseId = (String) parts.get(0);
                            index = 0;
                            subIndex = null;
                        }
                        EventPresenter presenter2 = eventFragment.getPresenter();
                        EventCatalog.Event event = eventFragment.eventType;
                        // The event type code is passed as a filter when set, otherwise null.
                        presenter2.queryEvents(event != null ? Integer.valueOf(event.code) : null, baseId, index, subIndex, null);
                        unit = Unit.INSTANCE;
                    } else {
                        unit = null;
                    }
                    // unit is null only when no panel exists, so this branch queries by event type
                    // alone with every device filter null.
                    if (unit == null) {
                        EventPresenter presenter3 = eventFragment.getPresenter();
                        EventCatalog.Event event2 = eventFragment.eventType;
                        presenter3.queryEvents(event2 != null ? Integer.valueOf(event2.code) : null, null, null, null, null);
                        return;
                    }
                    return;
                }
                // Waits 100 ms, then posts the dialog and fragment to the UI thread as id 23 work;
                // unlike ids 17 and 18, there is no check that the fragment is attached, only that
                // an activity was found.
                case 21: {
                    HCS008FRFWarningFragment hCS008FRFWarningFragment = (HCS008FRFWarningFragment) target;
                    WaterVolumeDialog dialog = (WaterVolumeDialog) payload;
                    Thread.sleep(100L);
                    Activity activity4 = ReactViewUtils.getHomGarActivity(hCS008FRFWarningFragment);
                    if (activity4 != null) {
                        activity4.runOnUiThread(new DeferredUiRunnable(dialog, 23, hCS008FRFWarningFragment));
                        return;
                    }
                    return;
                }
                // Same 100 ms delay and post as the previous id, but the follow-up id is 24.
                case 22: {
                    HTV113FRF_V4AutoFlushingFragment hTV113FRF_V4AutoFlushingFragment = (HTV113FRF_V4AutoFlushingFragment) target;
                    WaterVolumeDialog dialog2 = (WaterVolumeDialog) payload;
                    Thread.sleep(100L);
                    Activity activity5 = ReactViewUtils.getHomGarActivity(hTV113FRF_V4AutoFlushingFragment);
                    if (activity5 != null) {
                        activity5.runOnUiThread(new DeferredUiRunnable(dialog2, 24, hTV113FRF_V4AutoFlushingFragment));
                        return;
                    }
                    return;
                }
                // Applies the style config and payload file ids through the presenter; without a
                // main device the call is skipped silently.
                case 23: {
                    HWG004WRFStyleFragment hWG004WRFStyleFragment = (HWG004WRFStyleFragment) target;
                    String toFormalFileIds = (String) payload;
                    MainDevice mainDevice = hWG004WRFStyleFragment.mainDevice;
                    if (mainDevice != null) {
                        hWG004WRFStyleFragment.getPresenter().setDeviceStyle(hWG004WRFStyleFragment.styleConfig, mainDevice, toFormalFileIds);
                        return;
                    }
                    return;
                }
                // Like the previous id, but the fragment's style text is passed as the style
                // argument.
                case 24: {
                    HWS019WRF_V2StyleFragment hWS019WRF_V2StyleFragment = (HWS019WRF_V2StyleFragment) target;
                    String toFormalFileIds2 = (String) payload;
                    MainDevice mainDevice2 = hWS019WRF_V2StyleFragment.mainDevice;
                    if (mainDevice2 != null) {
                        hWS019WRF_V2StyleFragment.getPresenter().setDeviceStyle(hWS019WRF_V2StyleFragment.styleText, mainDevice2, toFormalFileIds2);
                        return;
                    }
                    return;
                }
                // Same as the previous id for another style fragment, again skipped when the main
                // device is null.
                case 25: {
                    HWS388WRF_V7StyleFragment hWS388WRF_V7StyleFragment = (HWS388WRF_V7StyleFragment) target;
                    String toFormalFileIds3 = (String) payload;
                    MainDevice mainDevice3 = hWS388WRF_V7StyleFragment.mainDevice;
                    if (mainDevice3 != null) {
                        hWS388WRF_V7StyleFragment.getPresenter().setDeviceStyle(hWS388WRF_V7StyleFragment.styleText, mainDevice3, toFormalFileIds3);
                        return;
                    }
                    return;
                }
                // Replaces the bean at addNowPosition in the adapter's list and redraws the whole
                // list with notifyDataSetChanged.
                case 26: {
                    TransferSubDeviceFragment transferSubDeviceFragment = (TransferSubDeviceFragment) target;
                    TransferSubDeviceFragment.SubDeviceBean addNowDevice2 = (TransferSubDeviceFragment.SubDeviceBean) payload;
                    TransferSubDeviceAdapter transferSubDeviceAdapter = transferSubDeviceFragment.deviceAdapter;
                    if (transferSubDeviceAdapter != null) {
                        Integer num3 = transferSubDeviceFragment.addNowPosition;
                        Intrinsics.checkNotNull(num3);
                        int intValue = num3.intValue();
                        // A position outside the list throws IndexOutOfBoundsException, and a null
                        // position fails the checkNotNull above first.
                        transferSubDeviceAdapter.beanList.set(intValue, addNowDevice2);
                        transferSubDeviceAdapter.notifyDataSetChanged();
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("deviceAdapter");
                    throw null;
                }
            }
        } catch (InterruptedException e) {
            // run() cannot declare checked exceptions, so the interruption leaves as an unchecked
            // throw that ends the task; the throw keyword only marks the branch as ending, since
            // sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no ClassCastException occurs; the caller's T
        // is inferred as RuntimeException, which lets the checked exception pass without a throws
        // clause.
        throw (T) thrown;
    }
}
