package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.f1_2;
import androidx.camera.core.c;
import androidx.camera.core.d_2;

import app.activity.ReactViewUtils;
import app.dialog.MiscUtils;
import app.text.BleDeviceConnector;
import text.StringKey;
import app.text.StringResources;
import app.ui.adapter.ControlCenterSubdeviceAdapter;

import sydaTra.DismissHintAction;
import sydaTra.WifiSettingsDialogAction;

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
import com.swmansion.rnscreens.ScreenFragment;
import com.swmansion.rnscreens.ScreenStack;
import com.swmansion.rnscreens.ScreenStackFragment;

import app.async.u_2;
import app.async.y_2;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Set;

import l0.t_2;

import app.dispatch2.c0_2;
import app.dispatch2.o_2;

import app.device.link.a0_2;

import r0.r_2;

import app.handler.t0_2;

import app.util.Defaults;

import y.d0_2;
import androidx.camera.view.PreviewViewImplementation.OnSurfaceNotInUseListener;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import androidx.core.app.ActivityRecreator;
import kotlin.jvm.internal.Intrinsics;

/**
 * One Runnable type that serves many owners; kind selects the branch, and owner must be the exact
 * type that branch casts to, or run() throws ClassCastException.
 */
public final class b_2 implements Runnable {

    public final int kind;

    public final Object owner;

    public b_2(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Every branch returns, and anything thrown leaves run() unchanged through sneakyThrow.
        try {
            switch (this.kind) {
                case 0:
                    ((ComponentActivity) this.owner).invalidateMenu();
                    return;
                case 1:
                    final o_2 captureManagerCompanion = (o_2) this.owner;
                    captureManagerCompanion.k(captureManagerCompanion.m.h);
                    return;
                case 2:
                    p.e_2.a(((a0_2.a_2) this.owner).b);
                    return;
                case 3:
                    final c processor = (c) this.owner;
                    final Object lock = processor.u;
                    // w and v are only touched while holding u. v is cleared before f runs, so the
                    // pending value is handed on once.
                    synchronized (lock) {
                        processor.w = null;
                        final d_2 pending = processor.v;
                        if (pending != null) {
                            processor.v = null;
                            processor.f(pending);
                        }
                        return;
                    }
                case 4:
                    ((androidx.camera.core.f_2) this.owner).a();
                    return;
                case 5:
                    o.a0_2.c owner = (o.a0_2.c) ((d0_2.b_2) this.owner);
                    // B() runs only while outer.e is 4; in any other state this task does nothing.
                    if (owner.outer.e == 4) {
                        owner.outer.B();
                        return;
                    }
                    return;
                case 6:
                    ((Completer) this.owner).setException(new Exception("Failed to snapshot: OpenGLRenderer not ready."));
                    return;
                case 7:
                    ((u_2) this.owner).d();
                    return;
                case 8:
                    final y_2 parentDispatchHandlerCompanion = (y_2) this.owner;
                    // A null map is skipped. Otherwise every u_2 gets b0.o_2.a() first, then d(),
                    // and is then marked with o = true.
                    AbstractMap dispatchToHandler = parentDispatchHandlerCompanion.c_3;
                    if (dispatchToHandler != null) {
                        for (u_2 surfaceEdge : (Collection<u_2>) dispatchToHandler.values()) {
                            b0.o_2.a();
                            surfaceEdge.d();
                            surfaceEdge.o = true;
                        }
                        return;
                    }
                    return;
                case 9:
                    r0.i_2 companion = (r0.i_2) this.owner;
                    Set<t_2.a_2> states = t_2.C;
                    // The timeout is always logged, but t_2.i runs only when p0.e_2 yields a
                    // non-null entry for p0.d_2.
                    t0_2.a("Recorder", "The source didn't become non-streaming before timeout. Waited 1000ms");
                    if (p0.e_2.a(p0.d_2.class) != null) {
                        t_2.i(companion);
                        return;
                    }
                    return;
                case 10:
                    final r_2 companionRecorder = (r_2) this.owner;
                    // The timeout acts only while w is set. Clearing w afterwards means a late
                    // second run of this task does nothing.
                    if (companionRecorder.w) {
                        t0_2.i(companionRecorder.a, "The data didn't reach the expected timestamp before timeout, stop the codec.");
                        companionRecorder.x = null;
                        companionRecorder.l();
                        companionRecorder.w = false;
                        return;
                    }
                    return;
                case 11:
                    ((u0.h_2) ((OnSurfaceNotInUseListener) this.owner)).a();
                    return;
                case 12:
                    Activity activity = (Activity) this.owner;
                    // A finishing activity is never recreated.
                    if (!activity.isFinishing())
                    {
                        int sdkInt = Build.VERSION.SDK_INT;
                        boolean recreated = false;
                        attempt:
                        {
                            if (sdkInt >= 28)
                            {
                                // Reading ActivityRecreator.a makes sure ActivityRecreator is initialised before its
                                // reflected members are used.
                                Class<?> loadedClass = ActivityRecreator.a;
                                activity.recreate();
                            }
                            else
                            {
                                Class<?> loadedClass = ActivityRecreator.a;
                                boolean isOreo = sdkInt == 26 || sdkInt == 27;

                                // This parses as (API 26/27 and f is null) or (e and d both null).
                                // Either case leaves the reflective path for the plain recreate
                                // below.
                                if (isOreo && ActivityRecreator.f == null || ActivityRecreator.e == null && ActivityRecreator.d == null)
                                {
                                    break attempt;
                                }

                                try
                                {
                                    // The reflected values c and b are read from the activity; if
                                    // either is null, the plain recreate below is used.
                                    Object token = ActivityRecreator.c.get(activity);
                                    if (token == null) {
                                        break attempt;
                                    }

                                    Object target = ActivityRecreator.b.get(activity);
                                    if (target == null) {
                                        break attempt;
                                    }

                                    Application application = activity.getApplication();
                                    ActivityRecreator.a_2 callbacks = new ActivityRecreator.a_2(activity);
                                    // The callbacks are registered before the l1.c post and before
                                    // the recreate, so they are already in place when the recreate
                                    // begins.
                                    application.registerActivityLifecycleCallbacks(callbacks);
                                    Handler handler = ActivityRecreator.g;
                                    handler.post(new l1.c(callbacks, token));
                                    boolean useReflection = sdkInt == 26 || sdkInt == 27;

                                    try
                                    {
                                        if (useReflection)
                                        {
                                            // On API 26 and 27 the reflected method f is called on
                                            // target with the token instead of recreate(). All
                                            // other arguments are null, 0 or false.
                                            ActivityRecreator.f.invoke(target, token, null, null,
                                                    0, false, null, null, false,
                                                    false);
                                        }
                                        else
                                        {
                                            activity.recreate();
                                        }
                                    }
                                    finally
                                    {
                                        // Runs in finally, so l1.d_2 is posted for the same
                                        // callbacks even when the call above throws.
                                        handler.post(new l1.d_2(application, callbacks));
                                    }
                                }
                                catch (Throwable e)
                                {
                                    // Any failure here, including one thrown by the invoke, ends
                                    // in the plain recreate below.
                                    break attempt;
                                }
                            }
                            // Reached only when recreate() or the reflective call returned
                            // normally, on either path.
                            recreated = true;
                        }

                        // Falls back to a plain recreate when the reflective path was not completed.
                        if (!recreated) {
                            activity.recreate();
                            return;
                        }
                    }

                    return;
                case 13:
                    final BaseRnActivity companionRnActivity = (BaseRnActivity) this.owner;
                    Dialog loadingDialog = companionRnActivity.loadingDialog;
                    // Showing is skipped when there is no dialog or it is already showing, so
                    // repeated runs never stack a second show().
                    if (loadingDialog != null && !loadingDialog.isShowing())
                    {
                        Dialog dialogToShow = companionRnActivity.loadingDialog;
                        if (dialogToShow != null) {
                            dialogToShow.show();
                        }
                    }
                    return;
                case 14:
                    final SpPlanFragment companionSpPlanFragment = (SpPlanFragment) this.owner;
                    companionSpPlanFragment.reloadPlans();
                    return;
                case 15:
                    final AddMainDeviceFragment companionAddMainDeviceFragment = (AddMainDeviceFragment) this.owner;

                    companionAddMainDeviceFragment.popBackStack();

                    return;
                case 16:
                    final AddMainDeviceWifiFragment companionAddMainDeviceWifiFragment = (AddMainDeviceWifiFragment) this.owner;
                    View nextButton = companionAddMainDeviceWifiFragment.nextButton;

                    // When a required view is missing, Intrinsics.throwUninitializedPropertyAccessException gets its name. If that call
                    // returns, throw null still stops the branch with a NullPointerException.
                    if (nextButton == null)
                    {
                        Intrinsics.throwUninitializedPropertyAccessException("btnNext");
                        throw null;
                    }

                    EditText wifiNameInput = companionAddMainDeviceWifiFragment.wifiNameInput;
                    if (wifiNameInput != null)
                    {
                        CharSequence wifiName = wifiNameInput.getText();
                        final int nameLength = wifiName.length();
                        final Business business = Business.INSTANCE;
                        // Next is enabled only for a non-empty network name while the reported
                        // network state equals NetWorkState.WIFI's name; for example, a 0-length
                        // name always disables it.
                        boolean enabled = nameLength > 0;
                        if (enabled && Intrinsics.areEqual(business.getNetworkState(), NetWorkState.WIFI.name()))
                        {
                            enabled = true;
                        }
                        else
                        {
                            enabled = false;
                        }

                        nextButton.setEnabled(enabled);
                        boolean showing;
                        // On 2.4 GHz, any open error or first dialog is dismissed and its field
                        // nulled, so a later 5 GHz check starts clean.
                        if (Defaults.isWifi24Ghz(companionAddMainDeviceWifiFragment.getAppContext()))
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

                            Dialog firstDialog = companionAddMainDeviceWifiFragment.firstDialog;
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
                                firstDialog = companionAddMainDeviceWifiFragment.firstDialog;
                                if (firstDialog != null)
                                {
                                    firstDialog.dismiss();
                                }

                                companionAddMainDeviceWifiFragment.firstDialog = null;
                            }
                        }
                        else if (Defaults.isWifi5Ghz(companionAddMainDeviceWifiFragment.getAppContext()))
                        {
                            Dialog firstDialog = companionAddMainDeviceWifiFragment.firstDialog;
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
                                firstDialog = companionAddMainDeviceWifiFragment.firstDialog;
                                if (firstDialog != null)
                                {
                                    firstDialog.dismiss();
                                }

                                companionAddMainDeviceWifiFragment.firstDialog = null;
                            }

                            // The hint is suppressed after navigatedToStep is set, and while any
                            // error, location or permission dialog is showing, so at most one such
                            // dialog is up at a time.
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
                                            // The hint cannot be cancelled; it closes only through
                                            // its positive or negative button.
                                            builder.dialog.setCancelable(false);
                                            builder.setPositiveButton(StringResources.Lookup.getText(StringKey.ADD_DEVICE_GO_TO_CONNECT), new WifiSettingsDialogAction(companionAddMainDeviceWifiFragment));
                                            builder.setNegativeButton(StringResources.Lookup.getText(StringKey.BUTTON_OK_TEXT), DismissHintAction.instance);
                                            HintDialog hintDialog = builder.create(false);
                                            // Kept in wifiErrorDialog so that the check above
                                            // skips a second hint while it shows, and the 2.4 GHz
                                            // path can dismiss it.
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

                        Intrinsics.throwUninitializedPropertyAccessException("etWifiName");
                        throw null;
                    }

                case 17:
                    final AddSubDeviceFragment companionAddSubDeviceFragment = (AddSubDeviceFragment) this.owner;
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
                    ControlCenterSubdeviceAdapter adapter = companionHCC018FRFSettingsFragment.controllerAdapter;
                    if (adapter != null)
                    {
                        // The current controllerParam is copied into the adapter before it
                        // refreshes and redraws.
                        String param = companionHCC018FRFSettingsFragment.controllerParam;
                        adapter.param = param;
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
                    HCS003FRFSettingsFragment hcs003Fragment = (HCS003FRFSettingsFragment) this.owner;
                    hcs003Fragment.refreshUi();
                    return;
                case 20:
                    final HCS012ARFSettingsFragment companionHCS012ARFSettingsFragment = (HCS012ARFSettingsFragment) this.owner;
                    // Sleeps this thread for 100 ms and then hands the UI work to the activity's
                    // UI thread. An interrupt during the sleep leaves run() as
                    // InterruptedException.
                    Thread.sleep(100L);
                    Activity hostActivity = ReactViewUtils.findActivity(companionHCS012ARFSettingsFragment);
                    // When no host activity is found, the UI update is skipped.
                    if (hostActivity != null)
                    {
                        hostActivity.runOnUiThread(new c0_2(companionHCS012ARFSettingsFragment, 11));
                    }

                    return;
                case 21:
                    SecondSensorFragment secondSensorFragment = (SecondSensorFragment) this.owner;
                    secondSensorFragment.updateUi();
                    return;
                case 22:
                    HCS0528ARFFragment hcs0528Fragment = (HCS0528ARFFragment) this.owner;
                    hcs0528Fragment.refreshViews();
                    return;
                case 23:
                    final HCS666FRF_XSettingsFragment companionHCS666FRF_XSettingsFragment = (HCS666FRF_XSettingsFragment) this.owner;
                    Thread.sleep(100L);
                    Activity activityCopy = ReactViewUtils.findActivity(companionHCS666FRF_XSettingsFragment);
                    if (activityCopy != null)
                    {
                        activityCopy.runOnUiThread(new f1_2(companionHCS666FRF_XSettingsFragment, 18));
                    }

                    return;
                case 24:
                    HIS019WRF_V3Fragment his019Fragment = (HIS019WRF_V3Fragment) this.owner;
                    his019Fragment.updateViews();
                    return;
                case 25:
                    final BleDeviceConnector connector = (BleDeviceConnector) this.owner;
                    // No connection is started for a finishing activity.
                    if (!connector.activity.isFinishing()) {
                        connector.startConnect();
                        return;
                    }

                    return;
                default:
                    // Every kind above 25 ends here, and owner must then be a ScreenStackFragment
                    // or null. Reading ScreenStack.s initialises ScreenStack first, and a null
                    // owner does nothing.
                    ScreenFragment screenFragment = (ScreenStackFragment) this.owner;
                    int stackState = ScreenStack.s;
                    if (screenFragment != null) {
                        screenFragment.F2().bringToFront();
                        return;
                    }
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as InterruptedException unchanged from run().
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
