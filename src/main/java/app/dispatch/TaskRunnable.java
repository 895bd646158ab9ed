/*
 * Runs one of many small deferred actions, chosen by an integer kind, on a single target object
 * given at construction. The run method switches on the kind, casts the target to the type that
 * branch expects, and then does one thing with it: refreshes a fragment's data or views, sends a
 * UDP message, opens a device page, ends the process, checks the Wi-Fi band, or re-measures a
 * view. Two branches sleep one second and then post follow-up work to an activity's UI thread. Any
 * throwable raised inside a branch, checked or not, leaves run unchanged through sneakyThrow.
 */
package app.dispatch;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.activity.ReactViewUtils;
import app.dialog.MiscUtils;
import navigation.DeviceNavigator;
import app.text.BleDeviceConnector;
import app.text.LocationProviderWrapper;
import app.text.NoOpDialogAction;
import text.StringKey;
import app.text.TextManager;
import app.text.WifiLocationPermissionHelper;
import app.text.WifiSettingsDialogAction;
import app.ui.adapter.PlanListAdapter;
import app.ui.adapter.ViewUtilsKt;
import wifi.WifiHelper;


import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.udp.UdpUtils;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.Country;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.Timezone;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpInfoFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpRoomFragment;
import com.lorrotor.homgar.ui.fragment.AppConfigFragment;
import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceFragment;
import com.lorrotor.homgar.ui.fragment.device.HCC018FRF.HCC018FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS003FRF.HCS003FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS012ARF.HCS012ARFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRF_PFragment;
import com.lorrotor.homgar.ui.fragment.device.PlanFragment;
import com.lorrotor.homgar.ui.fragment.device.WarningValueSettingsFragment;
import com.lorrotor.homgar.ui.fragment.GoogleMapFragment;
import com.lorrotor.homgar.ui.fragment.home.TimezoneFragment;
import com.lorrotor.homgar.ui.fragment.login.LoginFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;


import java.util.ArrayList;





import kotlin.jvm.internal.Intrinsics;
import wifi.WifiUtils;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run. Values 9 to 28 have their own cases, and every other value falls
     * to the default, which treats the target as a View.
     */
    public final int kind;
    /**
     * Cast to a different type in each branch. A target that does not match its kind fails with
     * ClassCastException only when run executes, not at construction.
     */
    public final Object target;

    public TaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        try {
            int i = this.kind;
            switch (i) {
                case 9:
                    // The target is the message text itself and goes straight to UdpUtils.
                    UdpUtils.sendUdpMessageDirect((String) this.target);
                    return;
                case 10:
                    SpInfoFragment spInfoFragment = (SpInfoFragment) this.target;
                    spInfoFragment.refreshData();
                    return;
                case 11:
                    SpRoomFragment spRoomFragment = (SpRoomFragment) this.target;
                    RecyclerView recyclerView = spRoomFragment.rvPanel;
                    // rvPanel is a late-initialized property. If it is still null, Intrinsics
                    // throws UninitializedPropertyAccessException naming it, and the throw null
                    // after it only marks the branch as ended. The same pattern repeats for the
                    // other view fields below.
                    if (recyclerView != null) {
                        recyclerView.scrollToPosition(0);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("rvPanel");
                        throw null;
                    }
                case 12:
                    AppConfigFragment appConfigFragment = (AppConfigFragment) this.target;
                    // The activity may be null, so finishing it is optional, but the process kill
                    // and System.exit below run either way.
                    HomGarBaseActivity homGarActivity = ReactViewUtils.getHomGarActivity(appConfigFragment);
                    if (homGarActivity != null) {
                        homGarActivity.finish();
                    }
                    // Kills this app's own process by pid and then exits the JVM. The
                    // RuntimeException after exit is reached only if exit returns.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
                case 13:
                    HomeFragment homeFragment = (HomeFragment) this.target;
                    // The no-location fallback runs only when loadWeatherInfo returns false. On
                    // true this branch does nothing more.
                    if (!homeFragment.loadWeatherInfo()) {
                        View view = homeFragment.llWeather;
                        if (view == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("llWeather");
                            throw null;
                        }
                        // 8 is View.GONE and 0 is View.VISIBLE, so the weather panel and the
                        // load-status row are hidden and the no-location panel is shown.
                        view.setVisibility(8);
                        View view2 = homeFragment.llNoLocation;
                        if (view2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("llNoLocation");
                            throw null;
                        }
                        view2.setVisibility(0);
                        View view3 = homeFragment.llWeatherLoadStatus;
                        if (view3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("llWeatherLoadStatus");
                            throw null;
                        }
                        view3.setVisibility(8);
                        View loadStatusIcon = homeFragment.ivWeatherLoadStatus;
                        if (loadStatusIcon == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ivWeatherLoadStatus");
                            throw null;
                        }
                        // Stops any animation still set on the status icon, since its row has just
                        // been hidden.
                        loadStatusIcon.clearAnimation();
                        TextView textView = homeFragment.tvWeatherHint;
                        if (textView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvWeatherHint");
                            throw null;
                        }
                        ViewUtilsKt.setTextFromResult(TextManager.Companion, StringKey.SET_LOCATION_HINT, textView);
                        // Marks data as loaded before showNoticeEvent, so the no-location state
                        // counts as a finished load.
                        homeFragment.setDataLoaded(true);
                        homeFragment.showNoticeEvent();
                        return;
                    }
                    return;
                case 14:
                    AddMainDeviceApFragment addMainDeviceApFragment = (AddMainDeviceApFragment) this.target;
                    // Stops the presenter, then sleeps one second, blocking whichever thread runs
                    // this task. An InterruptedException from the sleep leaves through the catch
                    // below.
                    addMainDeviceApFragment.getPresenter().stop();
                    Thread.sleep(1000L);
                    // The fragment may have been detached during the pause, so it is checked
                    // before its activity is used. The follow-up is kind 17 of UiActionRunnable,
                    // run on the UI thread.
                    if (addMainDeviceApFragment.isAdded()) {
                        Activity homGarActivity2 = ReactViewUtils.getHomGarActivity(addMainDeviceApFragment);
                        if (homGarActivity2 != null) {
                            homGarActivity2.runOnUiThread(new androidx.activity.UiActionRunnable(addMainDeviceApFragment, 17));
                            return;
                        }
                        return;
                    }
                    return;
                case 15:
                    AddWiredMainDeviceFragment addWiredMainDeviceFragment = (AddWiredMainDeviceFragment) this.target;
                    Business business = Business.INSTANCE;
                    // The device is looked up by the fragment's deviceId. If none is found, or the
                    // fragment has no activity, no device page opens, but the add-device
                    // activities are still finished.
                    MainDevice mainDeviceByDid = business.getMainDeviceByDid(addWiredMainDeviceFragment.deviceId);
                    if (mainDeviceByDid != null) {
                        String mid = mainDeviceByDid.getMid();
                        Bundle bundle = new Bundle();
                        // The mid goes both as a direct argument and inside the bundle under the
                        // key MID.
                        bundle.putString("MID", mid);
                        HomGarBaseActivity homGarActivity3 = ReactViewUtils.getHomGarActivity(addWiredMainDeviceFragment);
                        if (homGarActivity3 != null) {
                            DeviceNavigator.openDevicePage(homGarActivity3, mid, mainDeviceByDid.getModelCode(), bundle);
                        }
                    }
                    HomgarApp.Companion.getInstance().finishAddDeviceActivities();
                    return;
                case 16:
                    // Kinds 16 to 21 each cast the target to one device fragment and call a single
                    // refresh method on it, with no other checks.
                    HCC018FRFFragment hCC018FRFFragment = (HCC018FRFFragment) this.target;
                    hCC018FRFFragment.refreshPanelValues();
                    return;
                case 17:
                    HCS003FRFFragment hCS003FRFFragment = (HCS003FRFFragment) this.target;
                    hCS003FRFFragment.refreshStatus();
                    return;
                case 18:
                    SensorFragment sensorFragment = (SensorFragment) this.target;
                    sensorFragment.refreshValues();
                    return;
                case 19:
                    HCS012ARFFragment hCS012ARFFragment = (HCS012ARFFragment) this.target;
                    hCS012ARFFragment.refreshData();
                    return;
                case 20:
                    HCS999FRFFragment hCS999FRFFragment = (HCS999FRFFragment) this.target;
                    hCS999FRFFragment.refreshDevices();
                    return;
                case 21:
                    HCS999FRF_PFragment hCS999FRF_PFragment = (HCS999FRF_PFragment) this.target;
                    hCS999FRF_PFragment.refreshDevices();
                    return;
                case 22:
                    PlanFragment planFragment = (PlanFragment) this.target;
                    // The rebuilt list is stored on the fragment before it reaches the adapter, so
                    // both refer to the same list.
                    ArrayList buildPlanList = planFragment.buildPlanList();
                    planFragment.plans = buildPlanList;
                    PlanListAdapter planListAdapter = planFragment.adapter;
                    // Editing is allowed when the current home's owner is 1, or failing that its
                    // rightCode is 1. A null home or a null field counts as not allowed. For
                    // example, owner 0 with rightCode 1 gives true, and owner null with rightCode
                    // 2 gives false.
                    boolean editable = false;
                    if (planListAdapter != null) {
                        Business business2 = Business.INSTANCE;
                        Home mHome = business2.getMHome();
                        Integer owner;
                        if (mHome != null && (owner = mHome.getOwner()) != null && owner.intValue() == 1) {
                            editable = true;
                        }
                        if (!editable) {
                            Home mHome2 = business2.getMHome();
                            Integer rightCode;
                            editable = mHome2 != null && (rightCode = mHome2.getRightCode()) != null && rightCode.intValue() == 1;
                        }
                        planListAdapter.updateData(buildPlanList, editable);
                        return;
                    }
                    // Reached only when adapter is null. By then plans has already been replaced.
                    Intrinsics.throwUninitializedPropertyAccessException("adapter");
                    throw null;
                case 23:
                    WarningValueSettingsFragment warningValueSettingsFragment = (WarningValueSettingsFragment) this.target;
                    warningValueSettingsFragment.finishIfDeviceMissing();
                    return;
                case 24:
                    GoogleMapFragment googleMapFragment = (GoogleMapFragment) this.target;
                    LocationProviderWrapper locationProviderWrapper = googleMapFragment.locationHolder;
                    // Stops updates from the current location wrapper, if there is one, and drops
                    // the reference before showLocation runs.
                    if (locationProviderWrapper != null) {
                        locationProviderWrapper.removeUpdates();
                    }
                    googleMapFragment.locationHolder = null;
                    googleMapFragment.showLocation();
                    return;
                case 25:
                    TimezoneFragment timezoneFragment = (TimezoneFragment) this.target;
                    TextView textView2 = timezoneFragment.tvCountryName;
                    if (textView2 != null) {
                        Country country = timezoneFragment.selectedCountry;
                        // With no selected country, setText receives null, which a TextView shows
                        // as empty text. The timezone line below works the same way.
                        textView2.setText(country != null ? country.getAreaName() : null);
                        TextView textView3 = timezoneFragment.tvTimezoneName;
                        if (textView3 != null) {
                            Timezone timezone = timezoneFragment.selectedTimezone;
                            textView3.setText(timezone != null ? timezone.getZone() : null);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("tvTimezoneName");
                            throw null;
                        }
                    }
                    // Reached when tvCountryName is null. Neither text is updated then.
                    Intrinsics.throwUninitializedPropertyAccessException("tvCountryName");
                    throw null;
                case 26:
                    // Nothing runs for the login screen.
                    LoginFragment loginFragment = (LoginFragment) this.target;
                    return;
                case 27:
                    BleDeviceConnector bleDeviceConnector = (BleDeviceConnector) this.target;
                    // Waits one second, blocking the thread running this task, then posts kind 22
                    // of DispatchRunnable to the connector activity's UI thread.
                    Thread.sleep(1000L);
                    bleDeviceConnector.activity.runOnUiThread(new app.dispatch2.DispatchRunnable(bleDeviceConnector, 22));
                    return;
                case 28:
                    WifiLocationPermissionHelper permissionHelper = (WifiLocationPermissionHelper) this.target;
                    // The 2.4 GHz check comes first. On 2.4 GHz, a showing Wi-Fi dialog is
                    // dismissed. On 5 GHz, a warning dialog may be shown. On anything else,
                    // nothing happens.
                    if (WifiHelper.is24G(permissionHelper.activity)) {
                        Dialog dialog = permissionHelper.wifiDialog;
                        if (dialog != null && dialog.isShowing()) {
                            Dialog dialog2 = permissionHelper.wifiDialog;
                            if (dialog2 != null) {
                                dialog2.dismiss();
                            }
                            // Clearing the field lets a later 5 GHz run build a new dialog instead
                            // of seeing a stale one.
                            permissionHelper.wifiDialog = null;
                            return;
                        }
                        return;
                    } else if (!WifiUtils.is5GWiFi(permissionHelper.activity)) {
                        return;
                    } else {
                        Dialog dialog3 = permissionHelper.wifiDialog;
                        // The warning is built only when none of the Wi-Fi, location and
                        // permission dialogs is showing, so this branch never stacks a second
                        // dialog on top of one.
                        if (dialog3 == null || !dialog3.isShowing()) {
                            Dialog dialog4 = permissionHelper.locationDialog;
                            if (dialog4 == null || !dialog4.isShowing()) {
                                Dialog dialog5 = permissionHelper.permissionDialog;
                                if (dialog5 == null || !dialog5.isShowing()) {
                                    HintDialog.DialogBuilder dialogBuilder = new HintDialog.DialogBuilder(permissionHelper.activity);
                                    MiscUtils.showHintDialog(TextManager.Companion, StringKey.ANDROID_ADD_DEVICE_WIFI_5G_ERR, dialogBuilder);
                                    // Made non-cancelable, so the dialog is closed through its
                                    // buttons. Confirm uses WifiSettingsDialogAction with this
                                    // helper, and cancel uses the shared NoOpDialogAction
                                    // instance.
                                    dialogBuilder.dialog.setCancelable(false);
                                    dialogBuilder.setConfirmListener(TextManager.TextLookup.getText(StringKey.ADD_DEVICE_GO_TO_CONNECT), new WifiSettingsDialogAction(permissionHelper));
                                    String text = TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT);
                                    NoOpDialogAction noOpDialogAction = NoOpDialogAction.INSTANCE;
                                    dialogBuilder.setCancelListener(text, noOpDialogAction);
                                    HintDialog fitHintGravity = dialogBuilder.fitHintGravity(false);
                                    // Stored before it is shown, so later runs see it through
                                    // isShowing and the 2.4 GHz path can dismiss it.
                                    permissionHelper.wifiDialog = fitHintGravity;
                                    if (fitHintGravity != null) {
                                        fitHintGravity.show();
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                default:
                    View view4 = (View) this.target;
                    // 1073741824 is View.MeasureSpec.EXACTLY. The view is measured to exactly its
                    // current width and height and then laid out at its current bounds, which
                    // forces a fresh measure and layout pass without changing size or position.
                    // For example, a 200 by 80 view is measured at exactly 200 by 80.
                    int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(view4.getWidth(), 1073741824);
                    int makeMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(view4.getHeight(), 1073741824);
                    view4.measure(makeMeasureSpec, makeMeasureSpec2);
                    view4.layout(view4.getLeft(), view4.getTop(), view4.getRight(), view4.getBottom());
                    return;
            }
        } catch (Throwable thrown) {
            // run cannot declare checked exceptions such as InterruptedException from
            // Thread.sleep, so every throwable is rethrown unwrapped. sneakyThrow never returns,
            // and the throw here only tells the compiler that the path ends.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable object is thrown with its
        // own type and no wrapper.
        throw (T) thrown;
    }
}
