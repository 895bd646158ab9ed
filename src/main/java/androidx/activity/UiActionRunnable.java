/*
 * Runs one of twenty-one follow-up UI actions on a stored target object, chosen by an integer
 * code, so one Runnable class can serve many call sites. The constructor only stores the pair.
 * run() casts the target to the type its branch expects and checks that it is non-null. It then
 * calls that object's own members: dialogs, presenter views, web views, lists or fragment
 * navigation. Anything thrown inside run(), checked exceptions included, leaves unchanged through
 * rethrow, and nothing here fixes which thread run() executes on.
 */
package androidx.activity;

import app.ui.adapter.UtilityHelper;

import app.dialog.MiscUtils;


import app.device.mvp.WeatherView;


import app.device.WeatherPresenter;

import text.StringKey;
import app.text.TextManager;




import listener.DismissHintDialogAction;

import app.activity.ReactViewUtils;






import kotlin.jvm.internal.Intrinsics;


/**
 * A single Runnable whose behaviour is picked by action. Case numbers 9 to 28 each expect a specific
 * type for target. Any other value of action, negative ones included, falls to the default case. A target of the
 * wrong type fails with ClassCastException when run, and a null target fails on the first use or on the
 * this$0 check.
 */
public final class UiActionRunnable implements Runnable {
    /**
     * The object acted on. Its required type depends on action, and it is stored as given with no
     * null or type check until run() reaches the matching branch.
     */
    public final java.lang.Object target;
    /**
     * Picks the branch in run(). Only 9 to 28 have their own cases; a value such as 0, 8 or 29
     * goes to the default branch.
     */
    public final int action;

    /**
     * Assigns both fields and does nothing else, so a mismatched pair of target and action
     * surfaces only when run() executes, not at construction.
     */
    public UiActionRunnable(final java.lang.Object target, final int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        // The try covers the whole switch so that any throwable, including the
        // InterruptedException that Thread.sleep can raise in case 18, leaves through rethrow
        // unwrapped rather than wrapped in another exception.
        try {
            switch (action) {
                case 9:
                    // Keeps an existing notice dialog if it is already showing. Otherwise it
                    // builds a new hint dialog, stores it on the activity, and then shows whatever
                    // is stored.
                    final com.lorrotor.homgar.base.HomGarBaseActivity homGarBaseActivity = (com.lorrotor.homgar.base.HomGarBaseActivity)target;
                    Intrinsics.checkNotNullParameter(homGarBaseActivity, "this$0");
                    final android.app.Dialog homeDeletedDialog = homGarBaseActivity.getNoticeDialog();
                    // A null dialog and one that exists but is not showing both lead to a rebuild,
                    // so a dismissed dialog is replaced rather than reshown.
                    if (homeDeletedDialog == null || !homeDeletedDialog.isShowing()) {
                        final com.lorrotor.homgar.ui.widget.dialog.HintDialog.DialogBuilder dialogBuilder = new com.lorrotor.homgar.ui.widget.dialog.HintDialog.DialogBuilder(homGarBaseActivity.getHostContext());
                        MiscUtils.showHintDialog(TextManager.lookup, StringKey.SERVER_MAINTENANCE_HINT, dialogBuilder);
                        // Cancel by back key and by touching outside are both off, which leaves
                        // the single button set two lines down as the dialog's way out.
                        dialogBuilder.dialog.setCancelable(false);
                        dialogBuilder.dialog.setCanceledOnTouchOutside(false);
                        dialogBuilder.setSingleButtonListener(TextManager.TextLookup.getText(StringKey.BUTTON_OK_TEXT), DismissHintDialogAction.INSTANCE);
                        // The dialog returned by fitHintGravity(false) is what gets stored. The
                        // next step reads the notice dialog back from the activity rather than
                        // keeping a local, so whatever setNoticeDialog kept is what gets shown.
                        homGarBaseActivity.setNoticeDialog(dialogBuilder.fitHintGravity(false));
                    }
                    final android.app.Dialog showingDialog = homGarBaseActivity.getNoticeDialog();
                    // When the existing dialog was kept, this calls show() on a dialog that is
                    // already showing; when it was rebuilt, this is the first show.
                    if (showingDialog != null) {
                        showingDialog.show();
                    }
                    return;
                case 10:
                    final WeatherPresenter weatherPresenter = (WeatherPresenter)target;
                    Intrinsics.checkNotNullParameter(weatherPresenter, "this$0");
                    // view is read once before each call, so if it becomes null after hideLoading
                    // the error callback is skipped rather than failing.
                    final WeatherView weatherView = weatherPresenter.view;
                    if (weatherView != null) {
                        weatherView.hideLoading();
                    }
                    final WeatherView weatherView2 = weatherPresenter.view;
                    if (weatherView2 != null) {
                        // An empty string is passed, so this path gives the view no error text of
                        // its own.
                        weatherView2.onWeatherError("");
                    }
                    return;
                case 11:
                    final com.lorrotor.homgar.service.aliLinkkit.AliMqttService aliMqttService = (com.lorrotor.homgar.service.aliLinkkit.AliMqttService)target;
                    // No this$0 check is made here, so a null target fails with a
                    // NullPointerException on this call instead of the Kotlin null-check exception
                    // the other cases raise.
                    aliMqttService.initAliIot();
                    return;
                case 12:
                    final com.lorrotor.homgar.smartPlus.ui.fragment.SpInfoFragment spInfoFragment = (com.lorrotor.homgar.smartPlus.ui.fragment.SpInfoFragment)target;
                    Intrinsics.checkNotNullParameter(spInfoFragment, "this$0");
                    spInfoFragment.refreshData();
                    return;
                case 13:
                    final com.lorrotor.homgar.smartPlus.ui.fragment.SpSmartFragment spSmartFragment = (com.lorrotor.homgar.smartPlus.ui.fragment.SpSmartFragment)target;
                    Intrinsics.checkNotNullParameter(spSmartFragment, "this$0");
                    // ensureAdapter runs before the list is touched. The contents are then swapped
                    // in place with clear followed by addAll, so the same list object stays
                    // referenced by anything that already holds it, and refreshList runs last.
                    spSmartFragment.ensureAdapter();
                    spSmartFragment.sceneList.clear();
                    final java.util.List sceneList = com.lorrotor.homgar.api.Business.INSTANCE.getSceneList();
                    spSmartFragment.sceneList.addAll(sceneList);
                    spSmartFragment.refreshList();
                    return;
                case 14:
                    final com.lorrotor.homgar.ui.activity.AddDeviceScanCodeActivity addDeviceScanCodeActivity = (com.lorrotor.homgar.ui.activity.AddDeviceScanCodeActivity)target;
                    Intrinsics.checkNotNullParameter(addDeviceScanCodeActivity, "this$0");
                    // Only closes the activity; no result is set here.
                    addDeviceScanCodeActivity.finish();
                    return;
                case 15:
                    final com.lorrotor.homgar.ui.fragment.FaqFragment faqFragment = (com.lorrotor.homgar.ui.fragment.FaqFragment)target;
                    Intrinsics.checkNotNullParameter(faqFragment, "this$0");
                    // A null webView means the late-init property was never assigned, and that
                    // case throws the Kotlin uninitialized-property exception naming wvFAQ instead
                    // of returning.
                    final android.webkit.WebView webView = faqFragment.webView;
                    if (webView != null) {
                        // With no back history the case returns and does nothing.
                        if (webView.canGoBack()) {
                            // The field is read a second time before goBack, and that read gets
                            // the same null check and exception as the first.
                            final android.webkit.WebView webView2 = faqFragment.webView;
                            if (webView2 != null) {
                                webView2.goBack();
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("wvFAQ");
                                throw null;
                            }
                        } else {
                            return;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("wvFAQ");
                        throw null;
                    }
                case 16:
                    final com.lorrotor.homgar.ui.fragment.QuickGuideFragment quickGuideFragment = (com.lorrotor.homgar.ui.fragment.QuickGuideFragment)target;
                    Intrinsics.checkNotNullParameter(quickGuideFragment, "this$0");
                    // Pops the back stack with no arguments or result passed along.
                    quickGuideFragment.popBackStack();
                    return;
                case 17:
                    final com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment addMainDeviceApFragment = (com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment)target;
                    Intrinsics.checkNotNullParameter(addMainDeviceApFragment, "this$0");
                    // The bundle is filled in a fixed order. Any unset ssid, password, bssid or
                    // local IP throws before navigation, leaving showTimeoutPage false and no fragment
                    // shown.
                    final android.os.Bundle bundle = new android.os.Bundle();
                    // These key strings have to match whatever reads the timeout fragment's
                    // arguments. The type value is fixed at 1 on this path.
                    bundle.putInt("add_device_branch", addMainDeviceApFragment.branch);
                    bundle.putInt("type", 1);
                    final java.lang.String mSsid = addMainDeviceApFragment.mSsid;
                    if (mSsid == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mSsid");
                        throw null;
                    } else {
                        bundle.putString("ssid", mSsid);
                        final java.lang.String mPassword = addMainDeviceApFragment.mPassword;
                        if (mPassword == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mPassword");
                            throw null;
                        } else {
                            bundle.putString("password", mPassword);
                            final java.lang.String mBssid = addMainDeviceApFragment.mBssid;
                            if (mBssid == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("mBssid");
                                throw null;
                            } else {
                                bundle.putString("bssid", mBssid);
                                final java.lang.String mLocalIp = addMainDeviceApFragment.mLocalIp;
                                if (mLocalIp == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("mLocalIp");
                                    throw null;
                                } else {
                                    bundle.putString("localIP", mLocalIp);
                                    // Unlike the four strings before it, config goes in without a
                                    // null check, so a null config is simply stored as null.
                                    bundle.putParcelable("add_device_config", addMainDeviceApFragment.config);
                                    final com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceTimeoutFragment addMainDeviceTimeoutFragment = new com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceTimeoutFragment();
                                    // The arguments are attached before the fragment is started,
                                    // so they are already in place when it is created.
                                    addMainDeviceTimeoutFragment.setArguments(bundle);
                                    addMainDeviceApFragment.startFragmentAndDestroyCurrent(addMainDeviceTimeoutFragment);
                                    // This is set only after startFragmentAndDestroyCurrent has been handed the timeout
                                    // fragment.
                                    addMainDeviceApFragment.setShowTimeoutPage(true);
                                    return;
                                }
                            }
                        }
                    }
                case 18:
                    final com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment addMainDeviceFragment = (com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment)target;
                    Intrinsics.checkNotNullParameter(addMainDeviceFragment, "this$0");
                    // This blocks whichever thread runs this case for one second before isAttachedToActivity() is
                    // checked. Only the follow-up UiRefreshRunnable work is posted to the UI thread, and only
                    // when isAttachedToActivity() is true and a hosting activity is found.
                    Thread.sleep(1000L);
                    if (addMainDeviceFragment.isAttachedToActivity()) {
                        // A null activity ends the case silently and posts nothing.
                        final android.app.Activity homGarActivity = ReactViewUtils.getHomGarActivity(addMainDeviceFragment);
                        if (homGarActivity != null) {
                            // Code 15 selects which action UiRefreshRunnable performs for this
                            // fragment once it runs on the UI thread.
                            homGarActivity.runOnUiThread(new UiRefreshRunnable(addMainDeviceFragment, 15));
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                case 19:
                    final com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceFragment addSubBleDeviceFragment = (com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceFragment)target;
                    Intrinsics.checkNotNullParameter(addSubBleDeviceFragment, "this$0");
                    // The success result is dispatched before the countdown field is examined, so
                    // it still goes out when countdownProgress is unset and the case then throws.
                    UtilityHelper.dispatchResult(TextManager.lookup, StringKey.AUTO_PARING_ADD_SUC);
                    final com.lorrotor.homgar.ui.widget.CountDownProgress countDownProgress = addSubBleDeviceFragment.countDownProgress;
                    if (countDownProgress != null) {
                        countDownProgress.stopCountdown();
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("countDownProgress");
                        throw null;
                    }
                case 20:
                    final com.lorrotor.homgar.ui.fragment.device.DeviceRecordWebFragment deviceRecordWebFragment = (com.lorrotor.homgar.ui.fragment.device.DeviceRecordWebFragment)target;
                    Intrinsics.checkNotNullParameter(deviceRecordWebFragment, "this$0");
                    // The record URL loads only when getLazyLoad() returns true; otherwise the
                    // case does nothing.
                    if (deviceRecordWebFragment.getLazyLoad()) {
                        deviceRecordWebFragment.loadRecordUrl();
                        return;
                    } else {
                        return;
                    }
                case 21:
                    // Cases 21 to 28 share one shape: cast, null-check, then a single refresh call
                    // on the fragment, with no other branching.
                    final com.lorrotor.homgar.ui.fragment.device.HCC018FRF.HCC018FRFFragment hcc018frFFragment = (com.lorrotor.homgar.ui.fragment.device.HCC018FRF.HCC018FRFFragment)target;
                    Intrinsics.checkNotNullParameter(hcc018frFFragment, "this$0");
                    hcc018frFFragment.refreshPanelValues();
                    return;
                case 22:
                    final com.lorrotor.homgar.ui.fragment.device.HCS003FRF.HCS003FRFFragment hcs003frFFragment = (com.lorrotor.homgar.ui.fragment.device.HCS003FRF.HCS003FRFFragment)target;
                    Intrinsics.checkNotNullParameter(hcs003frFFragment, "this$0");
                    hcs003frFFragment.refreshStatus();
                    return;
                case 23:
                    final com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorSettingsFragment sensorSettingsFragment = (com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorSettingsFragment)target;
                    Intrinsics.checkNotNullParameter(sensorSettingsFragment, "this$0");
                    sensorSettingsFragment.refreshDeviceInfo();
                    return;
                case 24:
                    final com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFSettingsFragment hcs008frFSettingsFragment = (com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFSettingsFragment)target;
                    Intrinsics.checkNotNullParameter(hcs008frFSettingsFragment, "this$0");
                    hcs008frFSettingsFragment.refreshViews();
                    return;
                case 25:
                    final com.lorrotor.homgar.ui.fragment.device.HCS0530THO.HCS0530THOFragment hcs0530thOFragment = (com.lorrotor.homgar.ui.fragment.device.HCS0530THO.HCS0530THOFragment)target;
                    Intrinsics.checkNotNullParameter(hcs0530thOFragment, "this$0");
                    hcs0530thOFragment.refreshPanel();
                    return;
                case 26:
                    final com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X.HCS666FRF_XFragment hcs666frFXFragment = (com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X.HCS666FRF_XFragment)target;
                    Intrinsics.checkNotNullParameter(hcs666frFXFragment, "this$0");
                    hcs666frFXFragment.refreshDisplay();
                    return;
                case 27:
                    final com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRFFragment hcs999frFFragment = (com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRFFragment)target;
                    Intrinsics.checkNotNullParameter(hcs999frFFragment, "this$0");
                    hcs999frFFragment.refreshDevices();
                    return;
                case 28:
                    // Cases 27 and 28 call the same method name on two different fragment types,
                    // so the action code alone decides which of those types target must be.
                    final com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRF_PFragment hcs999frFPFragment = (com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRF_PFragment)target;
                    Intrinsics.checkNotNullParameter(hcs999frFPFragment, "this$0");
                    hcs999frFPFragment.refreshDevices();
                    return;
                default:
                    // The default branch finishes the activity that hosts this settings fragment.
                    // Every unlisted code, including negative ones, ends up at this cast.
                    final com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.TiCoreControllerSettingsFragment tiCoreControllerSettingsFragment = (com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.TiCoreControllerSettingsFragment)target;
                    Intrinsics.checkNotNullParameter(tiCoreControllerSettingsFragment, "this$0");
                    // The host is looked up from the fragment at run time. A null result, for
                    // instance when no matching activity is found, makes the branch a silent
                    // no-op.
                    final com.lorrotor.homgar.base.HomGarBaseActivity homGarActivity2 = ReactViewUtils.getHomGarActivity(tiCoreControllerSettingsFragment);
                    if (homGarActivity2 != null) {
                        homGarActivity2.finish();
                        return;
                    } else {
                        return;
                    }
            }
        } catch (java.lang.Throwable thrown) {
            // rethrow never returns normally. The throw keyword only tells the compiler that this
            // path ends, so the RuntimeException return type is never actually produced.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(final java.lang.Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // as itself, keeping its own type and stack trace. Callers get T by inference and need not
        // declare checked exceptions.
        throw (T) thrown;
    }
}
