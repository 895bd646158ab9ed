/*
 * Defers a set of unrelated UI follow-ups behind one Runnable. The constructor stores a selector
 * and two operands, and run later switches on the selector, casts the operands to the types that
 * case expects and acts on them. The cases show agreement or hint dialogs, push language settings
 * into web views, refresh device lists, open a newly added device's page and close the add-device
 * activities, or report BLE failures through a callback. Shared state comes from the Business
 * singleton and from public fields of the fragments passed in. No case checks a type before
 * casting, so each caller must pair a selector with matching operands.
 */
package app.dispatch2;

import android.app.Dialog;
import android.os.Bundle;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.base.HomGarBaseActivity;
import com.lorrotor.homgar.bean.AddDeviceConfigBean;
import com.lorrotor.homgar.bean.AddScanDevBean;
import com.lorrotor.homgar.bean.AgreementUpdate;
import com.lorrotor.homgar.bean.BleAutoDeviceBean;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpHomeFragment;
import com.lorrotor.homgar.ui.fragment.FeedbackFragment;
import com.lorrotor.homgar.ui.fragment.PrivacyAndAgreementFragment;
import com.lorrotor.homgar.ui.fragment.WeatherForecastFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoMainFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiErrFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.StartWateringHumidityFragment;
import com.lorrotor.homgar.ui.fragment.device.TransferSubDeviceFragment;
import com.lorrotor.homgar.ui.fragment.home.HomeSettingsFragment;
import com.lorrotor.homgar.ui.fragment.home.MemberListFragment;
import com.lorrotor.homgar.ui.widget.dialog.AgreementDialog;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog;
import com.lorrotor.homgar.utils.GlobalModelUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import com.lorrotor.homgar.smartPlus.bean.DeviceBean;
import app.device.MemberListPresenter;
import navigation.DeviceNavigator;
import app.text.TextManager;
import text.StringKey;
import app.home.actions.WeatherRetryAction;
import app.home.actions.WeatherPopBackAction;
import app.adddevice.AddMainDeviceHintDismissAction;
import app.adddevice.OpenBleSubDeviceAction;
import app.ui.listeners.OpenPrivacyPageAction;
import app.ui.listeners.LogoutAction;
import app.ui.listeners.HomeCreatedAction;
import app.activity.ReactViewUtils;
import kotlin.jvm.functions.Function2;
import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.AsyncKt;

// Runnable that runs one of several callbacks, picked by the selector in size
public final class CallbackRunnable implements Runnable {
    /**
     * Selector that picks the case in run; it is set from the constructor's middle parameter.
     */
    public final int size;
    /**
     * First operand, set from the constructor's first parameter; its type depends on the selector.
     */
    public final Object target;
    /**
     * Second operand, set from the constructor's last parameter; its type also depends on the
     * selector.
     */
    public final Object argument;

    @Override
    public final void run() {
        // Selector values 8 to 22 each have their own case; any other value does nothing. Each case
        // casts target and argument to fixed types, so a mismatched pairing fails here with
        // ClassCastException.
        switch (this.size) {
            case 8: {
                AgreementUpdate update = (AgreementUpdate) this.target;
                SpHomeFragment spFrag = (SpHomeFragment) this.argument;
                // A pending agreement update takes priority: while it is non-null, the
                // create-only-home branch below is not reached on this run.
                if (update != null) {
                    AgreementDialog.DialogBuilder builder = new AgreementDialog.DialogBuilder(spFrag.getAppContext());
                    builder.bind(update, new OpenPrivacyPageAction(spFrag));
                    builder.setExitListener(new LogoutAction(spFrag));
                    builder.setConfirmListener(new HomeCreatedAction(spFrag));
                    // The builder's dialog is kept on the fragment even when null, so the
                    // fragment's reference always matches the latest attempt.
                    AgreementDialog dialog = builder.dialog;
                    spFrag.agreementDialog = dialog;
                    if (dialog != null) dialog.show();
                } else if (Business.INSTANCE.getCreateOnlyHome()) {
                    // The flag is cleared before the home is looked up, so the settings page is
                    // offered at most once per flag, even when no main home exists.
                    Business.INSTANCE.setCreateOnlyHome(false);
                    Home mainHome = Business.INSTANCE.getMHome();
                    if (mainHome != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("HID", mainHome.getHid());
                        bundle.putBoolean("not_show_delete", true);
                        HomeSettingsFragment settingsFragment = new HomeSettingsFragment();
                        settingsFragment.setArguments(bundle);
                        spFrag.startFragment(settingsFragment);
                    }
                }
                break;
            }

            case 9: {
                FeedbackFragment f = (FeedbackFragment) this.target;
                String json = (String) this.argument;
                // Backslashes are doubled before quotes are escaped so the JSON survives inside a
                // single-quoted JavaScript string; for example it's becomes it\'s, and a\b becomes
                // a\\b. Reversing the two replaces would double the backslashes added for the
                // quotes.
                f.webView.loadUrl("javascript:window.setLangConfig('"
                        + json.replace("\\", "\\\\").replace("'", "\\'") + "')");
                break;
            }

            case 10: {
                PrivacyAndAgreementFragment paf = (PrivacyAndAgreementFragment) this.target;
                String json = (String) this.argument;
                paf.contentWebView.loadUrl("javascript:window.setLangConfig('"
                        + json.replace("\\", "\\\\").replace("'", "\\'") + "')");
                break;
            }

            case 11: {
                WeatherForecastFragment f = (WeatherForecastFragment) this.target;
                String text = (String) this.argument;
                // The hint is skipped once data has loaded, and also while an earlier hint dialog
                // is still showing, so retries never stack dialogs.
                if (!f.dataLoaded) {
                    Dialog dialog = f.hintDialog;
                    if (dialog == null || !dialog.isShowing()) {
                        HintDialog.DialogBuilder builder = new HintDialog.DialogBuilder(f.getAppContext());
                        // The dialog cannot be dismissed by back or an outside touch, so the user
                        // has to choose retry or cancel, which pops the fragment.
                        builder.dialog.setCancelable(false);
                        builder.dialog.setCanceledOnTouchOutside(false);
                        // An empty message falls back to the generic weather-failure text.
                        if (text.length() == 0) {
                            text = TextManager.lookup.getText(StringKey.GET_WEATHER_FAIL);
                        }
                        builder.setHintText(text);
                        builder.setConfirmListener(TextManager.lookup.getText(StringKey.BUTTON_RETRY), new WeatherRetryAction(f));
                        builder.setCancelListener(TextManager.lookup.getText(StringKey.BUTTON_CANCEL_TEXT), new WeatherPopBackAction(f));
                        HintDialog hintDialog = builder.fitHintGravity(false);
                        f.hintDialog = hintDialog;
                        if (hintDialog != null) hintDialog.show();
                    }
                }
                break;
            }

            case 12: {
                AddAutoMainFragment f = (AddAutoMainFragment) this.target;
                BleAutoDeviceBean bean = (BleAutoDeviceBean) this.argument;
                // Refreshes only the row at the fragment's current add position with the new bean.
                f.deviceAdapter.updateItem(bean, f.addNowPosition, 4);
                break;
            }

            case 13: {
                String mid = (String) this.target;
                AddMainDeviceApFragment apFrag = (AddMainDeviceApFragment) this.argument;
                Bundle data = new Bundle();
                data.putString("MID", mid);
                // The bundle is built even when no main device matches the id and then goes
                // unused; the add-device activities are finished in every case.
                MainDevice main = Business.INSTANCE.getMainDevice(mid);
                if (main != null) {
                    // Navigation is skipped when the fragment has no hosting activity of the
                    // expected type.
                    HomGarBaseActivity a = ReactViewUtils.getHomGarActivity(apFrag);
                    if (a != null) {
                        DeviceNavigator.openDevicePage(a, main.getMid(), main.getModelCode(), data);
                    }
                }
                HomgarApp.Companion.getInstance().finishAddDeviceActivities();
                break;
            }

            case 14: {
                AddMainDeviceFragment mainFrag = (AddMainDeviceFragment) this.target;
                AddScanDevBean scanBean = (AddScanDevBean) this.argument;
                Bundle data = new Bundle();
                data.putParcelable("addScanDev", scanBean);
                // Carries the Wi-Fi credentials, scan results and elapsed countdown to the error
                // page so it can resume where this fragment stopped.
                data.putStringArrayList("wifiList", mainFrag.foundIds);
                data.putInt("type", 0);
                data.putString("ssid", mainFrag.ssid);
                data.putString("password", mainFrag.password);
                data.putString("bssid", mainFrag.bssid);
                data.putString("localIP", mainFrag.localIp);
                AddDeviceConfigBean cfg = mainFrag.config;
                // groupCode is null when the fragment has no add-device config.
                data.putString("groupCode", cfg != null ? cfg.getModel() : null);
                data.putInt("elapsedTime", mainFrag.countDownProgress.getElapsedTime());
                data.putParcelableArrayList("scanDevs", mainFrag.addWifiDevBean.getScanDevBeans());
                AddMainDeviceWifiErrFragment errFrag = new AddMainDeviceWifiErrFragment();
                errFrag.setArguments(data);
                // The error page replaces this fragment before the presenter is stopped and reset,
                // so the presenter's state is cleared only after the hand-off.
                mainFrag.startFragmentAndDestroyCurrent(errFrag);
                mainFrag.getPresenter().stop();
                mainFrag.getPresenter().reset();
                break;
            }

            case 15: {
                AddMainDeviceFragment f = (AddMainDeviceFragment) this.target;
                DeviceBean db = (DeviceBean) this.argument;
                ArrayList<HintDialog> filtered = new ArrayList<>();
                // Collects the existing hint dialogs whose tag equals this device's key; any match
                // means the device was already prompted and no new dialog is made.
                for (Object o : f.dialogs) {
                    if (Objects.equals(((HintDialog) o).tag, db.key)) {
                        filtered.add((HintDialog) o);
                    }
                }
                if (filtered.isEmpty()) {
                    String mac = db.mac;
                    String code;
                    String processedMac = mac.replace(":", "").toLowerCase(Locale.ENGLISH);
                    // Only a 12-character MAC yields a code. For example AA:BB:CC:DD:EE:FF becomes
                    // aabbccddeeff, and its last six characters give (ddeeff); any other length
                    // gives an empty code.
                    if (processedMac.length() == 12) {
                        code = '(' + processedMac.substring(6, 12) + ')';
                    } else {
                        code = "";
                    }
                    // With the example above, the suffix is -(ddeeff), or --(ddeeff) when
                    // useDoubleDash is set.
                    String suffix = db.useDoubleDash ? "--" + code : "-" + code;
                    ProductModel.DeviceModel model = GlobalModelUtils.Companion.findModelByModelName(db.model);
                    // Prefers the registered model's non-empty display name and otherwise falls
                    // back to the raw model name from the bean.
                    String displayName = (model != null && model.getDisplayModel() != null && model.getDisplayModel().length() > 0)
                            ? model.getDisplayModel()
                            : db.model;
                    String fullDisplay = displayName + suffix;

                    // The [device-name] placeholder in the localized hint is replaced with the
                    // display name plus suffix, for example a model name followed by -(ddeeff).
                    String hintText = TextManager.lookup.getText(StringKey.ADD_DEVICE_HINT)
                            .replace("[device-name]", fullDisplay);
                    HintDialog.DialogBuilder builder = new HintDialog.DialogBuilder(f.getAppContext());
                    builder.setHintText(hintText);
                    builder.setConfirmListener(
                            TextManager.lookup.getText(StringKey.BUTTON_ADD_DEVICE_TEXT),
                            new AddMainDeviceHintDismissAction(f, db, displayName)
                    );
                    // The tag stores the device key so the duplicate check above can find this
                    // dialog later.
                    builder.dialog.tag = db.key;
                    builder.dialog.hintColor = f.timer.getCount();
                    HintDialog newDlg = builder.fitHintGravity(false);
                    // The new dialog is added to the list before the scan below, so the scan also
                    // sees its own flag.
                    f.dialogs.add(newDlg);

                    // show the new dialog only if no dialog in the list has the flag set
                    boolean noneSingle = true;
                    for (HintDialog d : f.dialogs) {
                        if (d.singleButtonMode) {
                            noneSingle = false;
                            break;
                        }
                    }
                    if (noneSingle) {
                        newDlg.show();
                    }
                }
                // The device is appended to the adapter whether or not a dialog was created, and
                // the list scrolls toward the end.
                f.adapter.devices.add(db);
                f.adapter.notifyItemInserted(f.adapter.devices.size() - 1);
                // Clamps to 0 so an empty list does not scroll to position -1.
                int last = (f.devices.size() - 1 < 0) ? 0 : f.devices.size() - 1;
                f.deviceRecyclerView.scrollToPosition(last);
                break;
            }

            case 16: {
                AddSubBleDeviceFragment f = (AddSubBleDeviceFragment) this.target;
                String did = (String) this.argument;
                EventMsg msg = new EventMsg();
                msg.setTarget("BleService");
                msg.setAction(Action.BLE_EVENT_DELETE_DEVICE);
                // Asks the BLE service, over the event bus, to delete the fragment's current
                // device before the new one is opened.
                msg.setData1(f.deviceId);
                EventBus.getDefault().post(msg);
                try {
                    // The one-second pause blocks whichever thread runs this case, giving the
                    // delete request time to be handled; the follow-up then runs on the UI thread.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // An interrupted sleep is rethrown unchecked, so the page is not opened.
                    throw rethrow(e);
                }
                AsyncKt.runOnUiThread(f.getAppContext(), new OpenBleSubDeviceAction(f, did));
                break;
            }

            case 17: {
                String did = (String) this.target;
                AddWiredMainDeviceFragment wired = (AddWiredMainDeviceFragment) this.argument;
                // Same hand-off as selector 13, but the main device is looked up by did, and the
                // page opens with the resolved mid.
                MainDevice md = Business.INSTANCE.getMainDeviceByDid(did);
                if (md != null) {
                    String mid = md.getMid();
                    Bundle b = new Bundle();
                    b.putString("MID", mid);
                    HomGarBaseActivity a = ReactViewUtils.getHomGarActivity(wired);
                    if (a != null) {
                        DeviceNavigator.openDevicePage(a, mid, md.getModelCode(), b);
                    }
                }
                HomgarApp.Companion.getInstance().finishAddDeviceActivities();
                break;
            }

            case 18: {
                WaterVolumeDialog waterDialog = (WaterVolumeDialog) this.target;
                BlePlanSettingsFragment setFrag = (BlePlanSettingsFragment) this.argument;
                // Focus and the keyboard are requested only while the dialog is still on screen,
                // so a dialog dismissed before this runs is left alone.
                if (waterDialog.isShowing()) {
                    waterDialog.requestInputFocus();
                    BaseFragment.showKeyboard(waterDialog.editText);
                }
                break;
            }

            case 19: {
                WaterVolumeDialog waterDialog = (WaterVolumeDialog) this.target;
                StartWateringHumidityFragment hum = (StartWateringHumidityFragment) this.argument;
                // Same as selector 18, for the watering-humidity screen.
                if (waterDialog.isShowing()) {
                    waterDialog.requestInputFocus();
                    BaseFragment.showKeyboard(waterDialog.editText);
                }
                break;
            }

            case 20: {
                TransferSubDeviceFragment f = (TransferSubDeviceFragment) this.target;
                TransferSubDeviceFragment.SubDeviceBean bean = (TransferSubDeviceFragment.SubDeviceBean) this.argument;
                // Replaces the bean at the fragment's current add position, then redraws the whole
                // list.
                f.deviceAdapter.beanList.set(f.addNowPosition, bean);
                f.deviceAdapter.notifyDataSetChanged();
                break;
            }

            case 21: {
                String hid = (String) this.target;
                MemberListFragment listFrag = (MemberListFragment) this.argument;
                // Members are reloaded only when the event's home id matches the home whose
                // settings are open.
                if (Objects.equals(hid, Business.INSTANCE.getMSettingHome().getHid())) {
                    ((MemberListPresenter) listFrag.getPresenter()).refreshMembers(false);
                }
                break;
            }

            case 22: {
                Action action = (Action) this.target;
                Function2 pCallback = (Function2) this.argument;
                // Maps BLE failure actions to a false result plus a localized message; any other
                // action leaves the callback uncalled.
                switch (action) {
                    case BLE_RECEIVER_SEND_PARAM:
                        pCallback.invoke(false, TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        break;
                    case BLE_RECEIVER_DISCONNECTED_DEVICE_SUC:
                    case BLE_RECEIVER_NOT_CONNECTED:
                        pCallback.invoke(false, TextManager.lookup.getText(StringKey.DETECT_POWER_CONNECT_HINT));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * The parameter order differs from the field order: first becomes target, uid becomes size and
     * second becomes argument.
     */
    public CallbackRunnable(Object first, int uid, Object second) {
        this.size = uid;
        this.target = first;
        this.argument = second;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is inferred as RuntimeException at the call site, the checked exception passes
        // the compiler and is thrown unchanged. The declared return type lets callers write throw
        // rethrow(e), so the compiler treats that branch as ending.
        throw (T) thrown;
    }
}
