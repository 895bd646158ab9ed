/*
 * Runs one of three UI actions chosen by kind. Kind 11 pushes a JSON language config into an FAQ
 * web view. Kind 12 refreshes the Wi-Fi name, password and subtitle views of the add-main-device
 * form and shows or clears a no-Wi-Fi dialog. Every other kind opens a rename dialog for a wired
 * main device, or finishes the add-device activities when no dialog can be shown. target and
 * payload are cast to types that depend on kind, so they must match it or run() throws
 * ClassCastException. Each branch writes the fragment's view fields directly and throws the
 * uninitialized-property exception if one of them is still null.
 */
package app.dispatch;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.fragment.FaqFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceFragment;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.lorrotor.homgar.utils.network.NetWorkState;

import app.adddevice.WiredDeviceRefreshAction;
import app.adddevice.WiredDeviceRenameAction;
import app.adddevice.WifiCancelListener;
import app.adddevice.WifiSettingsHintAction;

import app.helpers.AppUtils;
import app.text.LocationUtils;
import app.text.PreferenceDelegate;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;



import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference0Impl;
import kotlin.jvm.internal.Ref;
import kotlin.reflect.KProperty;


import app.util.Defaults;

import permission.PermissionHelper;

import java.util.Arrays;

import kotlin.text.StringsKt;


/**
 * Runs one of several deferred actions: {@code kind} selects the action, {@code target} and
 * {@code payload} carry its arguments.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Only 11 and 12 have their own branches; any other value, including 0 or a negative number,
     * falls through to the wired-device rename branch.
     */
    public final int kind;
    /**
     * Kind 11 expects a FaqFragment here. Kind 12 expects a Ref.BooleanRef Wi-Fi flag, and the
     * default branch expects the device id String.
     */
    public final Object target;
    /**
     * Kind 11 expects the JSON String here. Kind 12 and the default branch both expect their
     * fragment here, the reverse of where kind 11 puts its fragment.
     */
    public final Object payload;

    /**
     * The parameter order (target, kind, payload) differs from the field order, so callers must
     * pass kind second.
     */
    public DispatchRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        // Holds the constant 1 and serves only as the "true" value in the two isShowing checks
        // below; it is never compared with an SDK level.
        int sdkVersionFlag = 1;
        // Stays null unless the default branch actually shows its dialog, and that null is what
        // later triggers finishAddDeviceActivities.
        Unit unitResult = null;
        switch (kind) {
            case 11:
                {
                    FaqFragment fragment = (FaqFragment) target;
                    String jsonString = (String) payload;
                    int defaultIndex = FaqFragment.DEFAULT_INDEX;
                    // These checks throw for a null fragment or string before any view is touched,
                    // so a bad argument fails here rather than inside loadUrl.
                    Intrinsics.checkNotNullParameter(fragment, "this$0");
                    Intrinsics.checkNotNullParameter(jsonString, "$jsonString");

                    WebView view = fragment.webView;
                    // The property-access exception is thrown when the web view field has not been
                    // assigned yet, so this action must run only after the fragment has set it.
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("wvFAQ");
                        throw null;
                    }

                    // Backslashes and single quotes are escaped because the JSON is embedded in a
                    // single-quoted JavaScript string. For example, {"t":"it's"} is sent as
                    // setLangConfig('{"t":"it\'s"}').
                    view.loadUrl(
                            AppUtils.newBuilderWith("javascript:window.setLangConfig('")
                                    .append(StringsKt.replace(StringsKt.replace(jsonString, "\\", "\\\\", false), "'", "\\'", false))
                                    .append("')")
                                    .toString());

                    return;
                }
            case 12:
                {
                    // Refreshes the Wi-Fi form for the current network; without Wi-Fi it offers to connect.
                    Ref.BooleanRef hasWifi = (Ref.BooleanRef) target;
                    AddMainDeviceWifiFragment fragment = (AddMainDeviceWifiFragment) payload;
                    AddMainDeviceWifiFragment.Companion companion = AddMainDeviceWifiFragment.Companion;
                    Intrinsics.checkNotNullParameter(hasWifi, "$hasWifi");
                    Intrinsics.checkNotNullParameter(fragment, "this$0");

                    // Either source is enough: Business reporting the WIFI state name, or the
                    // caller's flag being true. So a stale network state can be overridden by the
                    // flag.
                    if (Intrinsics.areEqual(
                                    Business.INSTANCE.getNetworkState(),
                                    NetWorkState.WIFI.name())
                            || hasWifi.element) {
                        int sdkVersion = Build.VERSION.SDK_INT;
                        String[] perms;
                        // Each API range gets its own permission list: 31 and above, 28 to 30, and
                        // 26 to 27. Below 26 the list is empty, so the check loop below reports
                        // granted at once.
                        if (sdkVersion >= 31) {
                            perms = AddMainDeviceWifiFragment.wifiPermsApi31;
                        } else if (sdkVersion >= 28) {
                            perms = AddMainDeviceWifiFragment.wifiPermsApi28;
                        } else if (sdkVersion >= 26) {
                            perms = AddMainDeviceWifiFragment.locationPerms;
                        } else {
                            perms = new String[0];
                        }

                        Context context = fragment.getAppContext();
                        String[] permsCopy = Arrays.copyOf(perms, perms.length);
                        Intrinsics.checkNotNullParameter(permsCopy, "perms");
                        // granted ends as 1 only if checkPermission returns 0 for every entry. The
                        // first non-zero result stops the loop with 0. For example, with two
                        // permissions where the second returns -1, index 1 breaks with granted =
                        // 0.
                        int length = permsCopy.length;
                        int index = 0;
                        int granted;
                        while (true) {
                            if (index >= length) {
                                granted = 1;
                                break;
                            }
                            if (PermissionHelper.checkPermission(context, permsCopy[index]) != 0) {
                                granted = 0;
                                break;
                            }
                            index++;
                        }

                        // When a permission is missing the fields are left untouched and the
                        // fragment asks for permissions. The dialog dismissal and layout updates
                        // further down still run either way.
                        if (granted != 0) {
                            int defaultValue = LocationUtils.DEFAULT_VALUE;
                            // Only with GPS enabled is the name taken from Defaults.getSsid
                            // and the field locked. Otherwise the field becomes editable text
                            // (input type 1).
                            if (LocationUtils.isGpsEnabled(fragment.getAppContext())) {
                                EditText nameEdit = fragment.etWifiName;
                                if (nameEdit == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("etWifiName");
                                    throw null;
                                }
                                String currentName = nameEdit.getText().toString();
                                String defaultName = Defaults.getSsid(fragment.getAppContext());

                                TextView nameView = fragment.etWifiName;
                                if (nameView == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("etWifiName");
                                    throw null;
                                }
                                // changed is 0 only when the name field is already locked (input
                                // type 0) and already shows this SSID, so the password is not
                                // reloaded over what the user typed. For example, a field locked
                                // on "Home" while the SSID is still "Home" gives 0. If the SSID is
                                // now "Office" it gives 1 and the stored password is reloaded.
                                int changed =
                                        nameView.getInputType() == 0
                                                        && Intrinsics.areEqual(currentName, defaultName)
                                                ? 0
                                                : 1;

                                TextView nameView1 = fragment.etWifiName;
                                if (nameView1 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("etWifiName");
                                    throw null;
                                }
                                // The name and the enabled Next button are set on every refresh
                                // with GPS on, even when changed is 0.
                                nameView1.setText(defaultName);

                                View nextView = fragment.btnNext;
                                if (nextView == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("btnNext");
                                    throw null;
                                }
                                nextView.setEnabled(true);

                                if (changed != 0) {
                                    // The saved password is read through a preference keyed by
                                    // "wifi_" joined with the SSID, with "" as the default. Each
                                    // network therefore keeps its own remembered password.
                                    PreferenceDelegate passwordPref =
                                            new PreferenceDelegate<>(
                                                    UtilityHelper.concat2("wifi_", defaultName), "");

                                    TextView passwordView = fragment.etPassword;
                                    if (passwordView == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("etPassword");
                                        throw null;
                                    }
                                    // Only index 1 is used: the property reference passed to
                                    // getValue. The preference is read once here and again for
                                    // hasPassword.
                                    KProperty<Object>[] delegates = new KProperty[]{null, new PropertyReference0Impl(AddMainDeviceWifiFragment.class, "password", "<v#0>", 0)};
                                    passwordView.setText((String) passwordPref.getValue(delegates[1]));

                                    EditText passwordEdit = fragment.etPassword;
                                    if (passwordEdit == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("etPassword");
                                        throw null;
                                    }
                                    // Puts the cursor after the last character of the restored
                                    // password.
                                    passwordEdit.setSelection(
                                            passwordEdit.getText().toString().length());

                                    // A non-empty stored password selects both the icon and the
                                    // underline. An empty one clears their selected state.
                                    boolean hasPassword =
                                            ((String) passwordPref.getValue(delegates[1])).length()
                                                    > 0;
                                    ImageView icon2 = fragment.ivIcon2;
                                    if (icon2 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("ivIcon2");
                                        throw null;
                                    }
                                    icon2.setSelected(hasPassword);

                                    View line2 = fragment.line2;
                                    if (line2 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("line2");
                                        throw null;
                                    }
                                    line2.setSelected(hasPassword);
                                }

                                TextView nameView2 = fragment.etWifiName;
                                if (nameView2 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("etWifiName");
                                    throw null;
                                }
                                // Input type 0 (InputType.TYPE_NULL) locks the field. The changed
                                // check above relies on this to detect an SSID that is already
                                // filled.
                                nameView2.setInputType(0);

                                View hintView = fragment.tvWifiNameHint;
                                if (hintView == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("tvWifiNameHint");
                                    throw null;
                                }
                                // 8 is View.GONE, so the name hint takes no space once the SSID
                                // comes from the system.
                                hintView.setVisibility(8);
                            } else {
                                TextView nameView3 = fragment.etWifiName;
                                if (nameView3 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("etWifiName");
                                    throw null;
                                }
                                // Input type 1 (InputType.TYPE_CLASS_TEXT) lets the user type the
                                // network name when GPS is off.
                                nameView3.setInputType(1);
                            }
                        } else {
                            fragment.checkPermissions();
                        }

                        // A dialog in wifiErrorDialog that is still showing is closed now that Wi-Fi
                        // is present. The field is cleared so a later no-Wi-Fi refresh builds a
                        // fresh dialog.
                        Dialog dialogToDismiss = fragment.wifiErrorDialog;
                        // The showing check compares against sdkVersionFlag, which is 1, so this
                        // reads as "dialog exists and is showing".
                        if (dialogToDismiss != null
                                && (!dialogToDismiss.isShowing() ? 0 : sdkVersionFlag) != 0) {
                            Dialog dialogToDismiss1 = fragment.wifiErrorDialog;
                            if (dialogToDismiss1 != null) {
                                dialogToDismiss1.dismiss();
                            }
                            fragment.wifiErrorDialog = null;
                        }

                        // Checked in order: an unavailable Wi-Fi section hides clWifi and asks for
                        // the password. Otherwise the settings-needed case and the final else are
                        // identical, both showing clWifi with the Wi-Fi title.
                        if (Defaults.isWifiUnavailable(fragment.getAppContext())) {
                            View layout = fragment.clWifi;
                            if (layout == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("clWifi");
                                throw null;
                            }
                            layout.setVisibility(8);

                            TextManager.TextLookup lookup = TextManager.lookup;
                            StringKey stringKey = StringKey.ADD_DEVICE_WIFI_PASSWORD;
                            // getText is static, so this getClass call only forces a null check on
                            // the lookup instance.
                            lookup.getClass();
                            String name = TextManager.TextLookup.getText(stringKey);

                            TextView subtitle = fragment.tvSubTitle;
                            if (subtitle == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("tvSubTitle");
                                throw null;
                            }
                            // Every "[name]" in the template is replaced, case-sensitively, with
                            // the password label. For example, a template "Enter [name]" with
                            // label "password" becomes "Enter password".
                            subtitle.setText(
                                    StringsKt.replace(
                                            TextManager.TextLookup.getText(StringKey.ENTER_VALUE_HINT),
                                            "[name]",
                                            name, false));

                        } else if (Defaults.isWifiSettingsNeeded(fragment.getAppContext())) {
                            View layout = fragment.clWifi;
                            if (layout == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("clWifi");
                                throw null;
                            }
                            layout.setVisibility(0);

                            TextView subtitle = fragment.tvSubTitle;
                            if (subtitle == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("tvSubTitle");
                                throw null;
                            }
                            ViewUtilsKt.setTextFromResult(
                                    TextManager.Companion,
                                    StringKey.ADD_DEVICE_WIFI_TITLE,
                                    subtitle);

                        } else {
                            View layout = fragment.clWifi;
                            if (layout == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("clWifi");
                                throw null;
                            }
                            layout.setVisibility(0);

                            TextView subtitle = fragment.tvSubTitle;
                            if (subtitle == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("tvSubTitle");
                                throw null;
                            }
                            ViewUtilsKt.setTextFromResult(
                                    TextManager.Companion,
                                    StringKey.ADD_DEVICE_WIFI_TITLE,
                                    subtitle);
                        }

                    } else {
                        // Without Wi-Fi the name field becomes editable text, Next is disabled,
                        // the hint is hidden, and the Wi-Fi section stays visible under the
                        // default title.
                        TextView nameInput = fragment.etWifiName;
                        if (nameInput == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("etWifiName");
                            throw null;
                        }
                        nameInput.setInputType(1);

                        View nextButton = fragment.btnNext;
                        if (nextButton == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("btnNext");
                            throw null;
                        }
                        nextButton.setEnabled(false);

                        View hintView = fragment.tvWifiNameHint;
                        if (hintView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvWifiNameHint");
                            throw null;
                        }
                        hintView.setVisibility(8);

                        View layout = fragment.clWifi;
                        if (layout == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("clWifi");
                            throw null;
                        }
                        layout.setVisibility(0);

                        TextView subtitle = fragment.tvSubTitle;
                        if (subtitle == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvSubTitle");
                            throw null;
                        }
                        ViewUtilsKt.setTextFromResult(
                                TextManager.Companion,
                                StringKey.ADD_DEVICE_WIFI_TITLE,
                                subtitle);

                        // A new dialog is built only when none exists or the old one is hidden, so
                        // repeated refreshes without Wi-Fi never stack dialogs. A hidden old
                        // dialog is simply replaced in the field.
                        Dialog dialog = fragment.wifiErrorDialog;
                        if (dialog == null
                                || (!dialog.isShowing() ? 0 : sdkVersionFlag) == 0) {
                            HintDialog.DialogBuilder builder =
                                    new HintDialog.DialogBuilder(fragment.getAppContext());
                            builder.setHintText(
                                    TextManager.TextLookup.getText(StringKey.ADD_DEVICE_NO_WIFI));
                            // The single button's action receives the fragment so it can act on
                            // that screen.
                            builder.setSingleButtonListener(
                                    TextManager.TextLookup.getText(
                                            StringKey.ADD_DEVICE_GO_TO_CONNECT),
                                    new WifiSettingsHintAction(fragment));
                            // The result is stored before use, and the null checks on it and on
                            // the field guard a builder that returns no dialog.
                            HintDialog hintDialog = builder.fitHintGravity(false);
                            fragment.wifiErrorDialog = hintDialog;
                            if (hintDialog != null) {
                                // The cancel listener also receives the fragment, so cancelling is
                                // handled on the same screen that owns the field.
                                hintDialog.setOnCancelListener(new WifiCancelListener(fragment));
                            }

                            Dialog dialog2 = fragment.wifiErrorDialog;
                            if (dialog2 != null) {
                                // Reading the field again, rather than the local, shows whatever
                                // dialog the field holds at this point.
                                dialog2.show();
                            }
                        }
                    }

                    return;
                }
            default:
                {
                    String did = (String) target;
                    AddWiredMainDeviceFragment fragment = (AddWiredMainDeviceFragment) payload;
                    Intrinsics.checkNotNullParameter(did, "$did");
                    Intrinsics.checkNotNullParameter(fragment, "this$0");

                    // A null result means no main device is known for this id. No dialog is built,
                    // unitResult stays null, and the add-device activities are finished below.
                    MainDevice mainDeviceByDid = Business.INSTANCE.getMainDeviceByDid(did);
                    if (mainDeviceByDid != null) {

                        // The hint uses the same "[name]" substitution as the Wi-Fi subtitle, here
                        // filled with the device-name label.
                        TextManager.TextLookup lookup = TextManager.lookup;
                        StringKey stringKey = StringKey.DEVICE_NAME;
                        lookup.getClass();
                        String deviceNameLabel = TextManager.TextLookup.getText(stringKey);
                        String hint = StringsKt.replace(
                                TextManager.TextLookup.getText(StringKey.ENTER_VALUE_HINT),
                                "[name]",
                                deviceNameLabel, false);

                        EditDialog.DialogBuilder builder =
                                new EditDialog.DialogBuilder(fragment.getAppContext());

                        String addText = TextManager.TextLookup.getText(StringKey.ADD_DEVICE);
                        // The dialog's name view is given the add-device text as its heading,
                        // separate from the hint placed in the input.
                        builder.getDialog().getNameView().setText(addText);

                        builder.setHint(hint);
                        builder.setAllowedChars();

                        String name = mainDeviceByDid.getName();
                        // A device with a null name starts the input empty rather than passing
                        // null to setText.
                        String textValue = name != null ? name : "";
                        builder.setText(textValue);

                        // disableCancel is called before the buttons are set, so closing the
                        // dialog goes through the two buttons below.
                        builder.disableCancel();

                        // Save hands the hint, the device and the fragment to the rename action,
                        // so it has what it needs to act on that device.
                        builder.setConfirmListener(
                                TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT),
                                new WiredDeviceRenameAction(hint, mainDeviceByDid, fragment));

                        // The second button is labelled Cancel but runs a refresh action with the
                        // same fragment and device.
                        builder.setCancelListener(
                                TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT),
                                new WiredDeviceRefreshAction(fragment, mainDeviceByDid));

                        // If the builder yields no dialog, unitResult stays null and the add flow
                        // is finished instead.
                        Dialog dialog = builder.getDialog();
                        if (dialog != null) {
                            dialog.show();
                            unitResult = Unit.INSTANCE;
                        }
                    }

                    // Reached with null when the device lookup failed or no dialog was shown. In
                    // both cases the add-device activities are closed so the flow does not stall
                    // on an empty screen.
                    if (unitResult == null) {
                        HomgarApp.Companion.getInstance().finishAddDeviceActivities();
                    }

                    return;
                }
        }
    }
}
