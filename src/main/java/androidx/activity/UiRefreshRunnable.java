/*
 * Runs one of thirteen UI actions chosen by kind, each applied to an owner object that is cast to
 * the type that kind expects. A caller builds it with an owner and a kind, and run() reads both
 * final fields and dispatches through one switch. Kinds outside 13 to 25 match no case, so run()
 * returns without effect. Checked exceptions, such as an interruption of the 100 ms sleeps, leave
 * run() unwrapped through sneakyThrow.
 */
package androidx.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;


import app.activity.ReactViewUtils;
import app.dialog.MiscUtils;
import app.text.BleDeviceConnector;
import text.StringKey;
import app.text.StringResources;
import app.ui.adapter.ControlCenterSubdeviceAdapter;

import app.adddevice.DismissHintAction;
import app.adddevice.WifiSettingsDialogAction;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.BaseRnActivity;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpPlanFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceFragment;
import com.lorrotor.homgar.ui.fragment.device.HCC018FRF.HCC018FRFSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS003FRF.HCS003FRFSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS012ARF.HCS012ARFSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS0528ARF.HCS0528ARFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X.HCS666FRF_XSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3.HIS019WRF_V3Fragment;
import com.lorrotor.homgar.ui.widget.CountDownProgress;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.lorrotor.homgar.utils.network.NetWorkState;








import wifi.WifiHelper;

import kotlin.jvm.internal.Intrinsics;
import wifi.WifiUtils;

public final class UiRefreshRunnable implements Runnable {

    /**
     * Selects the switch branch; the owner must match the cast for that kind, or run() ends in a
     * ClassCastException.
     */
    public final int kind;

    /**
     * Held as Object and cast per kind: kind 13 needs a BaseRnActivity, kind 25 a
     * BleDeviceConnector, and the rest need their own fragment types.
     */
    public final Object owner;

    /**
     * Arguments come as owner then kind, the reverse of the field order.
     */
    public UiRefreshRunnable(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Any Throwable from a branch, including a ClassCastException from a mismatched owner,
        // reaches the catch below and is rethrown as is.
        try {
            // Example: new UiRefreshRunnable(fragment, 19) calls refreshUi() on that fragment,
            // while kind 12 or 26 matches no case and does nothing.
            switch (this.kind) {
                case 13:
                    final BaseRnActivity companionRnActivity = (BaseRnActivity) this.owner;
                    Dialog loadingDialog = companionRnActivity.loadingDialog;
                    if (loadingDialog != null && !loadingDialog.isShowing())
                    {
                        // The field is read again rather than reusing loadingDialog, and nothing
                        // is shown when it is null or already visible.
                        Dialog dialogToShow = companionRnActivity.loadingDialog;
                        if (dialogToShow != null) {
                            dialogToShow.show();
                        }
                    }
                    return;
                case 14:
                    // Kind 14 only asks the plan fragment to reload its plans.
                    final SpPlanFragment companionSpPlanFragment = (SpPlanFragment) this.owner;
                    companionSpPlanFragment.reloadPlans();
                    return;
                case 15:
                    final AddMainDeviceFragment companionAddMainDeviceFragment = (AddMainDeviceFragment) this.owner;

                    // Kind 15 pops the fragment's back stack and does nothing else.
                    companionAddMainDeviceFragment.popBackStack();

                    return;
                case 16:
                    final AddMainDeviceWifiFragment companionAddMainDeviceWifiFragment = (AddMainDeviceWifiFragment) this.owner;
                    // Kind 16 first sets the Next button's state, then handles the error dialog
                    // according to the Wi-Fi band. The button is checked before the name field, so
                    // a missing button is reported first.
                    View nextButton = companionAddMainDeviceWifiFragment.btnNext;

                    // When a required view is missing, Intrinsics.throwUninitializedPropertyAccessException gets its name. If that call
                    // returns, throw null still stops the branch with a NullPointerException.
                    if (nextButton == null)
                    {
                        Intrinsics.throwUninitializedPropertyAccessException("btnNext");
                        throw null;
                    }

                    EditText wifiNameInput = companionAddMainDeviceWifiFragment.etWifiName;
                    if (wifiNameInput != null)
                    {
                        CharSequence wifiName = wifiNameInput.getText();
                        final int nameLength = wifiName.length();
                        // The button is enabled only when the name is non-empty and the network
                        // state string equals the WIFI constant's name. For example, a name of
                        // Home on Wi-Fi gives true, and an empty name gives false whatever the
                        // network.
                        boolean enabled = nameLength > 0;
                        if (enabled && Intrinsics.areEqual(Business.INSTANCE.getNetworkState(), NetWorkState.WIFI.name()))
                        {
                            enabled = true;
                        }
                        else
                        {
                            enabled = false;
                        }

                        nextButton.setEnabled(enabled);
                        boolean showing;
                        // On 2.4 GHz, an open error dialog is dismissed and its field
                        // nulled, so a later 5 GHz check starts clean.
                        if (WifiHelper.is24G(companionAddMainDeviceWifiFragment.getAppContext()))
                        {
                            Dialog errorDialog = companionAddMainDeviceWifiFragment.wifiErrorDialog;
                            if (errorDialog != null && errorDialog.isShowing())
                            {
                                showing = true;
                            }
                            else
                            {
                                showing = false;
                            }

                            if (showing)
                            {
                                Dialog dialogToDismiss = companionAddMainDeviceWifiFragment.wifiErrorDialog;
                                if (dialogToDismiss != null)
                                {
                                    dialogToDismiss.dismiss();
                                }

                                companionAddMainDeviceWifiFragment.wifiErrorDialog = null;
                            }

                            // The same dismiss-and-clear check runs a second time, on the field as
                            // it stands after the first.
                            Dialog firstDialog = companionAddMainDeviceWifiFragment.wifiErrorDialog;
                            if (firstDialog != null && firstDialog.isShowing())
                            {
                                showing = true;
                            }
                            else
                            {
                                showing = false;
                            }

                            if (showing)
                            {
                                firstDialog = companionAddMainDeviceWifiFragment.wifiErrorDialog;
                                if (firstDialog != null)
                                {
                                    firstDialog.dismiss();
                                }

                                companionAddMainDeviceWifiFragment.wifiErrorDialog = null;
                            }
                        }
                        else if (WifiUtils.is5GWiFi(companionAddMainDeviceWifiFragment.getAppContext()))
                        {
                            Dialog firstDialog = companionAddMainDeviceWifiFragment.wifiErrorDialog;
                            if (firstDialog != null && firstDialog.isShowing())
                            {
                                showing = true;
                            }
                            else
                            {
                                showing = false;
                            }

                            // In the 5 GHz branch, a dialog that exists but is not showing is
                            // dismissed and the field is cleared, while a showing one is kept.
                            if (!showing)
                            {
                                firstDialog = companionAddMainDeviceWifiFragment.wifiErrorDialog;
                                if (firstDialog != null)
                                {
                                    firstDialog.dismiss();
                                }

                                companionAddMainDeviceWifiFragment.wifiErrorDialog = null;
                            }

                            // A new 5 GHz warning is built only when navigatedToStep is false and
                            // none of the error, location or permission dialogs is showing, so
                            // this path never stacks a second dialog on one of them.
                            if (!companionAddMainDeviceWifiFragment.navigatedToStep)
                            {
                                Dialog errorDialog = companionAddMainDeviceWifiFragment.wifiErrorDialog;
                                if (errorDialog == null || !errorDialog.isShowing())
                                {
                                    Dialog locationDialog = companionAddMainDeviceWifiFragment.locationDialog;
                                    if (locationDialog == null || !locationDialog.isShowing())
                                    {
                                        Dialog permissionDialog = companionAddMainDeviceWifiFragment.permissionDialog;
                                        if (permissionDialog == null || !permissionDialog.isShowing())
                                        {
                                            HintDialog.DialogBuilder builder = new HintDialog.DialogBuilder(companionAddMainDeviceWifiFragment.getAppContext());
                                            MiscUtils.showHintDialog(StringResources.lookup, StringKey.ANDROID_ADD_DEVICE_WIFI_5G_ERR, builder);
                                            // With cancel turned off, the back key cannot close
                                            // the warning.
                                            builder.dialog.setCancelable(false);
                                            // Both labels are looked up in StringResources by key.
                                            // The positive action is given the fragment, and the
                                            // negative one shares the single DismissHintAction
                                            // instance.
                                            builder.setPositiveButton(StringResources.Lookup.getText(StringKey.ADD_DEVICE_GO_TO_CONNECT), new WifiSettingsDialogAction(companionAddMainDeviceWifiFragment));
                                            builder.setNegativeButton(StringResources.Lookup.getText(StringKey.BUTTON_OK_TEXT), DismissHintAction.instance);
                                            HintDialog hintDialog = builder.create(false);
                                            // The dialog is stored before show(), so the next run
                                            // finds it showing and skips building another.
                                            companionAddMainDeviceWifiFragment.wifiErrorDialog = hintDialog;
                                            if (hintDialog != null)
                                            {
                                                hintDialog.show();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        return;
                    }
                    else
                    {

                        // Reached when the Wi-Fi name field is missing, and reported the same way
                        // as the button check.
                        Intrinsics.throwUninitializedPropertyAccessException("etWifiName");
                        throw null;
                    }

                case 17:
                    final AddSubDeviceFragment companionAddSubDeviceFragment = (AddSubDeviceFragment) this.owner;
                    // Kind 17 stops the countdown view, and fails the same way as the checks above
                    // when that view is missing.
                    final CountDownProgress progress = companionAddSubDeviceFragment.countDownView;
                    if (progress == null)
                    {
                        Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
                        throw null;
                    }
                    else
                    {
                        progress.stopCountdown();
                        return;
                    }
                case 18:
                    final HCC018FRFSettingsFragment companionHCC018FRFSettingsFragment = (HCC018FRFSettingsFragment) this.owner;
                    // Kind 18 sets the new param before refresh(), and notifyDataSetChanged()
                    // comes last so the list redraws with the refreshed data.
                    ControlCenterSubdeviceAdapter adapter = companionHCC018FRFSettingsFragment.controllerAdapter;
                    if (adapter != null)
                    {
                        String param = companionHCC018FRFSettingsFragment.getControllerParam();
                        adapter.setParam(param);
                        adapter.refresh();
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    else
                    {
                        Intrinsics.throwUninitializedPropertyAccessException("controllerAdapter");
                        throw null;
                    }

                case 19:
                    // Kinds 19, 21, 22 and 24 each make one refresh call on their fragment.
                    HCS003FRFSettingsFragment hcs003Fragment = (HCS003FRFSettingsFragment) this.owner;
                    hcs003Fragment.refreshUi();
                    return;
                case 20:
                    final HCS012ARFSettingsFragment companionHCS012ARFSettingsFragment = (HCS012ARFSettingsFragment) this.owner;
                    // Kind 20 blocks the running thread for 100 ms, then posts DispatchRunnable
                    // kind 11 for the same fragment to the host activity's UI thread. If no
                    // activity comes back, nothing is posted, and an interruption during the sleep
                    // leaves through the catch.
                    Thread.sleep(100L);
                    Activity hostActivity = ReactViewUtils.getHomGarActivity(companionHCS012ARFSettingsFragment);
                    if (hostActivity != null)
                    {
                        hostActivity.runOnUiThread(new app.dispatch2.DispatchRunnable(companionHCS012ARFSettingsFragment, 11));
                    }

                    return;
                case 21:
                    SecondSensorFragment secondSensorFragment = (SecondSensorFragment) this.owner;
                    secondSensorFragment.updateUi();
                    return;
                case 22:
                    HCS0528ARFFragment hcs0528Fragment = (HCS0528ARFFragment) this.owner;
                    hcs0528Fragment.refreshView();
                    return;
                case 23:
                    final HCS666FRF_XSettingsFragment companionHCS666FRF_XSettingsFragment = (HCS666FRF_XSettingsFragment) this.owner;
                    // Kind 23 follows the same sleep-then-post path with DispatchRunnable kind 15.
                    Thread.sleep(100L);
                    Activity activityCopy = ReactViewUtils.getHomGarActivity(companionHCS666FRF_XSettingsFragment);
                    if (activityCopy != null)
                    {
                        activityCopy.runOnUiThread(new app.dispatch2.DispatchRunnable(companionHCS666FRF_XSettingsFragment, 15));
                    }

                    return;
                case 24:
                    HIS019WRF_V3Fragment his019Fragment = (HIS019WRF_V3Fragment) this.owner;
                    his019Fragment.updateViews();
                    return;
                case 25:
                    final BleDeviceConnector connector = (BleDeviceConnector) this.owner;
                    // Kind 25 starts connecting only while the connector's activity is not
                    // finishing, and otherwise returns quietly.
                    if (!connector.activity.isFinishing()) {
                        connector.startConnect();
                        return;
                    }

                    return;
            }
        } catch (Throwable thrown) {
            // sneakyThrow throws itself, so this throw is never reached; it lets the catch end in
            // a statement that Java treats as completing abruptly.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as InterruptedException unchanged from run().
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original Throwable is thrown
        // with no wrapper.
        throw (T) thrown;
    }
}
