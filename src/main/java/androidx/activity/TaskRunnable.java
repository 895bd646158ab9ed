/*
 * Runs one deferred step for a fragment, and kind decides both the step and the fragment type the
 * target is cast to. Kinds 14 to 18 refresh a device panel, 9 waits and then hops to the UI
 * thread, 10 syncs the Wi-Fi form with its dialogs, 11 stops configuration and posts a home
 * update, 12 confirms a pairing, 13 pops the back stack, and 19 reloads the plan list. Any other
 * kind scrolls a room panel to the top. Each branch first checks that the target is non-null.
 * Where a branch reads a view, progress or adapter field that is null, it throws Kotlin's
 * uninitialized-property error instead of skipping the work.
 */
package androidx.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.device.DeviceConfigPresenter;
import app.dialog.MiscUtils;
import ext.FragmentUtils;
import wifi.WifiHelper;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.PlanListAdapter;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import app.wifi.GoToConnectListener;
import listener.DismissHintDialogAction;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.ui.fragment.AppConfigFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoWifiFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceFragment;
import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment;
import com.lorrotor.homgar.ui.fragment.device.HCC018FRF.HCC018FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS012ARF.HCS012ARFFragment;
import com.lorrotor.homgar.ui.fragment.GatewayFragment;
import com.lorrotor.homgar.ui.fragment.device.PlanFragment;
import com.lorrotor.homgar.ui.fragment.home.RoomFragment;
import com.lorrotor.homgar.ui.widget.CountDownProgress;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.lorrotor.homgar.utils.network.NetWorkState;



import kotlin.jvm.internal.Intrinsics;
import wifi.WifiUtils;

// Runs one of several deferred actions on the target, chosen by kind.
public final class TaskRunnable implements Runnable {
    /**
     * Picks the branch in run(). Values 9 to 19 have their own cases and every other value falls
     * to the room-panel scroll, so target must be of the type that branch casts to, or run()
     * throws ClassCastException.
     */
    public final int kind;
    /**
     * Fragment the chosen step acts on, held until run() is called.
     */
    public final Object target;

    public TaskRunnable(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        // z starts true and z2 false, and the cases reuse them as scratch flags. The 5 GHz path in
        // case 10 depends on z still being true when it starts.
        int i = this.kind;
        boolean z = true;
        boolean z2 = false;
        Object obj = this.target;
        switch (i) {
            case 9:
                AppConfigFragment appConfigFragment = (AppConfigFragment) obj;
                Intrinsics.checkNotNullParameter(appConfigFragment, "this$0");
                try {
                    // Sleeps on whatever thread calls run(), so posting this kind to the main
                    // thread would freeze the UI for a second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // The interruption is rethrown unchecked through sneakyThrow. The throw
                    // keyword only ends the branch for Java, since sneakyThrow itself always
                    // throws.
                    throw sneakyThrow(e);
                }
                // Follow-up UI work happens only when isAttachedToActivity() is true and an activity is returned.
                if (appConfigFragment.isAttachedToActivity()) {
                    Activity activity = FragmentUtils.activityOf(appConfigFragment);
                    if (activity != null) {
                        // Hands off to a different class, app.dispatch.TaskRunnable with kind 12,
                        // on the activity's UI thread. It is not this class's case 12.
                        activity.runOnUiThread(new app.dispatch.TaskRunnable(appConfigFragment, 12));
                        return;
                    }
                    return;
                }
                return;
            case 10:
                AddAutoWifiFragment addAutoWifiFragment = (AddAutoWifiFragment) obj;
                AddAutoWifiFragment.Companion companion = AddAutoWifiFragment.Companion;
                Intrinsics.checkNotNullParameter(addAutoWifiFragment, "this$0");
                // btnNext is checked before etWifiName, and a null in either one throws.
                View view = addAutoWifiFragment.btnNext;
                if (view != null) {
                    EditText editText = addAutoWifiFragment.etWifiName;
                    if (editText != null) {
                        CharSequence text = editText.getText();
                        Intrinsics.checkNotNullExpressionValue(text, "etWifiName.text");
                        if (text.length() > 0) {
                            z2 = true;
                        }
                        // Next is enabled only when the name is non-empty and the network state
                        // string equals the WIFI constant's enum name. For example, an empty name
                        // disables the button whatever the network state is.
                        boolean z3 = z2 && Intrinsics.areEqual(Business.INSTANCE.getNetworkState(), NetWorkState.WIFI.name());
                        view.setEnabled(z3);
                        // The 2.4 GHz check comes first. When it is true, the error dialog and the
                        // hint dialog are dismissed and their fields set to null, so later runs
                        // see no dialog.
                        if (WifiHelper.is24G(addAutoWifiFragment.getAppContext())) {
                            Dialog dialog = addAutoWifiFragment.wifiErrorDialog;
                            if (dialog != null && dialog.isShowing()) {
                                Dialog dialog2 = addAutoWifiFragment.wifiErrorDialog;
                                if (dialog2 != null) {
                                    dialog2.dismiss();
                                }
                                addAutoWifiFragment.wifiErrorDialog = null;
                            }
                            Dialog dialog3 = addAutoWifiFragment.hintDialog;
                            // Here z is reused and becomes true only if the hint dialog is
                            // showing.
                            if (dialog3 == null || !dialog3.isShowing()) {
                                z = false;
                            }
                            if (z) {
                                Dialog dialog4 = addAutoWifiFragment.hintDialog;
                                if (dialog4 != null) {
                                    dialog4.dismiss();
                                }
                                addAutoWifiFragment.hintDialog = null;
                                return;
                            }
                            return;
                        } else if (WifiUtils.is5GWiFi(addAutoWifiFragment.getAppContext())) {
                            Dialog dialog5 = addAutoWifiFragment.hintDialog;
                            if (dialog5 != null && dialog5.isShowing()) {
                                Dialog dialog6 = addAutoWifiFragment.hintDialog;
                                if (dialog6 != null) {
                                    dialog6.dismiss();
                                }
                                addAutoWifiFragment.hintDialog = null;
                            }
                            Dialog dialog7 = addAutoWifiFragment.wifiErrorDialog;
                            if (dialog7 != null && dialog7.isShowing()) {
                                z = false;
                            }
                            if (z) {
                                Dialog dialog8 = addAutoWifiFragment.locationDialog;
                                if (dialog8 != null && dialog8.isShowing()) {
                                    z = false;
                                }
                                if (z) {
                                    Dialog dialog9 = addAutoWifiFragment.permissionDialog;
                                    if (dialog9 == null || !dialog9.isShowing()) {
                                        // Builds a non-cancelable hint with a go-to-connect
                                        // confirm action and an OK action that dismisses it. It is
                                        // stored in wifiErrorDialog before show(), so the next run
                                        // finds it showing and does not stack a second one.
                                        HintDialog.DialogBuilder dialogBuilder = new HintDialog.DialogBuilder(addAutoWifiFragment.getAppContext());
                                        MiscUtils.showHintDialog(TextManager.lookup, StringKey.ANDROID_ADD_DEVICE_WIFI_5G_ERR, dialogBuilder);
                                        dialogBuilder.dialog.setCancelable(false);
                                        String text2 = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_GO_TO_CONNECT);
                                        GoToConnectListener goToConnectListener = new GoToConnectListener(addAutoWifiFragment);
                                        dialogBuilder.setConfirmListener(text2, goToConnectListener);
                                        String text3 = TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT);
                                        DismissHintDialogAction okClickListener = DismissHintDialogAction.INSTANCE;
                                        dialogBuilder.setCancelListener(text3, okClickListener);
                                        HintDialog fitHintGravity = dialogBuilder.fitHintGravity(false);
                                        addAutoWifiFragment.wifiErrorDialog = fitHintGravity;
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
                        } else {
                            return;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("etWifiName");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("btnNext");
                    throw null;
                }
            case 11:
                AddMainDeviceApFragment addMainDeviceApFragment = (AddMainDeviceApFragment) obj;
                AddMainDeviceApFragment.Companion companion2 = AddMainDeviceApFragment.Companion;
                Intrinsics.checkNotNullParameter(addMainDeviceApFragment, "this$0");
                ((DeviceConfigPresenter) addMainDeviceApFragment.getPresenter()).stop();
                EventMsg eventMsg = new EventMsg();
                // The event is addressed to "HomeFragment" and carries Action.UPDATE_HOME.
                eventMsg.setTarget("HomeFragment");
                ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME, eventMsg);
                return;
            case 12:
                AddSubBleDeviceFragment addSubBleDeviceFragment = (AddSubBleDeviceFragment) obj;
                Intrinsics.checkNotNullParameter(addSubBleDeviceFragment, "this$0");
                // The success text is dispatched before the countdown is stopped, so a null
                // countDownProgress throws only after the message has gone out.
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.AUTO_PARING_ADD_SUC);
                CountDownProgress countDownProgress = addSubBleDeviceFragment.countDownProgress;
                if (countDownProgress != null) {
                    countDownProgress.stopCountdown();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
                    throw null;
                }
            case 13:
                BackgroundSelectFragment backgroundSelectFragment = (BackgroundSelectFragment) obj;
                int i3 = BackgroundSelectFragment.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(backgroundSelectFragment, "this$0");
                backgroundSelectFragment.popBackStack();
                return;
            case 14:
                HCC018FRFFragment hCC018FRFFragment = (HCC018FRFFragment) obj;
                Intrinsics.checkNotNullParameter(hCC018FRFFragment, "this$0");
                hCC018FRFFragment.refreshPanelValues();
                return;
            case 15:
                SensorFragment sensorFragment = (SensorFragment) obj;
                Intrinsics.checkNotNullParameter(sensorFragment, "this$0");
                sensorFragment.refreshValues();
                return;
            case 16:
                HCS008FRFFragment hCS008FRFFragment = (HCS008FRFFragment) obj;
                int i4 = HCS008FRFFragment.defaultIndex;
                Intrinsics.checkNotNullParameter(hCS008FRFFragment, "this$0");
                hCS008FRFFragment.refreshUi();
                return;
            case 17:
                HCS012ARFFragment hCS012ARFFragment = (HCS012ARFFragment) obj;
                int value3 = HCS012ARFFragment.ZERO_INDEX;
                Intrinsics.checkNotNullParameter(hCS012ARFFragment, "this$0");
                hCS012ARFFragment.refreshData();
                return;
            case 18:
                GatewayFragment gatewayFragment = (GatewayFragment) obj;
                Intrinsics.checkNotNullParameter(gatewayFragment, "this$0");
                gatewayFragment.refreshUi();
                return;
            case 19:
                PlanFragment planFragment = (PlanFragment) obj;
                int i5 = PlanFragment.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(planFragment, "this$0");
                // The plan list is rebuilt and stored before the adapter check, so the plans field
                // is updated even when the missing adapter throws.
                planFragment.plans = planFragment.buildPlanList();
                PlanListAdapter planListAdapter = planFragment.adapter;
                if (planListAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("adapter");
                    throw null;
                }
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                Integer num;
                // The flag passed to the adapter is true when the home's owner equals 1, or else
                // when its rightCode equals 1. A null home or a null value counts as not 1. For
                // example, owner 0 with rightCode 1 gives true, while a null home gives false.
                if (mHome == null || (num = mHome.getOwner()) == null) {
                    z = false;
                } else {
                    z = num.intValue() == 1;
                }
                if (!z) {
                    Home mHome2 = business.getMHome();
                    Integer num2;
                    if (mHome2 == null || (num2 = mHome2.getRightCode()) == null) {
                        z2 = false;
                    } else {
                        z2 = num2.intValue() == 1;
                    }
                    z = z2;
                }
                planListAdapter.updateData(planFragment.plans, z);
                return;
            default:
                RoomFragment roomFragment = (RoomFragment) obj;
                RoomFragment.Companion companion3 = RoomFragment.Companion;
                Intrinsics.checkNotNullParameter(roomFragment, "this$0");
                RecyclerView recyclerView = roomFragment.rvPanel;
                if (recyclerView != null) {
                    // Jumps to the first item without animation.
                    recyclerView.scrollToPosition(0);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("rvPanel");
                    throw null;
                }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged.
        // The RuntimeException return type lets callers write throw sneakyThrow(e) and satisfy
        // flow analysis.
        throw (T) thrown;
    }
}
