/*
 * Shows the naming dialog for a main device that was just added, in two stages chosen by mode.
 * Mode 0 sleeps 500 ms on the calling thread, then posts a copy of this task in mode 1 to the
 * activity's UI thread; if no activity is found, no dialog appears. Mode 1 builds an EditDialog
 * prefilled with the device's current name, wires Save to MainDeviceRenameAction and Cancel to
 * MainDeviceRefreshAction, stores the dialog on the fragment and shows it. Both actions end either
 * in a rename request to the presenter or in the fragment's onDeviceNamed callback for the same
 * mid.
 */
package app.adddevice;

import android.app.Activity;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.activity.ReactViewUtils;
import text.StringKey;
import app.text.TextManager;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import util.EditTextsKt;

public final class MainDeviceNameDialogTask implements Runnable {
    public final AddMainDeviceFragment fragment;
    public final MainDevice device;
    public final String mid;
    public final String iotId;

    public MainDeviceNameDialogTask(AddMainDeviceFragment fragment, MainDevice device, String mid, String iotId, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.device = device;
        this.mid = mid;
        this.iotId = iotId;
    }

    @Override
    public final void run() {
        try {
            switch (mode) {
                case 0:
                    {
                        AddMainDeviceFragment fragment = this.fragment;
                        MainDevice device = this.device;
                        String str = mid;
                        String str2 = iotId;
                        AddMainDeviceFragment.Companion companion = AddMainDeviceFragment.Companion;
                        Intrinsics.checkNotNullParameter(fragment, "this$0");
                        // mid and iotId are checked in both modes and throw if null; device may be
                        // null.
                        Intrinsics.checkNotNullParameter(str, "$MID");
                        Intrinsics.checkNotNullParameter(str2, "$iotId");
                        // This is a blocking sleep, so it must not run on the UI thread. An
                        // interrupt is rethrown unchecked by the catch below.
                        Thread.sleep(500L);
                        Activity activity = ReactViewUtils.getHomGarActivity(fragment);
                        if (activity != null) {
                            // The copy keeps the same arguments and switches to mode 1, so the
                            // second stage sees the same device and ids.
                            activity.runOnUiThread(new MainDeviceNameDialogTask(fragment, device, str, str2, 1));
                        }
                        return;
                    }
                default:
                    {
                        AddMainDeviceFragment fragment2 = this.fragment;
                        MainDevice device2 = this.device;
                        String str3 = mid;
                        String str4 = iotId;
                        AddMainDeviceFragment.Companion companion2 = AddMainDeviceFragment.Companion;
                        Intrinsics.checkNotNullParameter(fragment2, "this$0");
                        Intrinsics.checkNotNullParameter(str3, "$MID");
                        Intrinsics.checkNotNullParameter(str4, "$iotId");
                        String text = TextManager.TextLookup.getText(StringKey.DEVICE_NAME);
                        // Every occurrence of "[name]" in the hint text is replaced,
                        // case-sensitively, by the device-name text. For example, "Enter [name]"
                        // with "Device name" gives "Enter Device name".
                        String hint = StringsKt.replace(TextManager.TextLookup.getText(StringKey.ENTER_VALUE_HINT), "[name]", text, false);
                        EditDialog.DialogBuilder dialogBuilder = new EditDialog.DialogBuilder(fragment2.getAppContext());
                        // The title shows the add-device text, not the device's own name.
                        String deviceReName = TextManager.TextLookup.getText(StringKey.ADD_DEVICE);
                        dialogBuilder.getDialog().getNameView().setText(deviceReName);
                        dialogBuilder.setHint(hint);
                        dialogBuilder.setSingleLine();
                        String name;
                        // A null device, or a device whose name is null, leaves the field empty.
                        if (device2 == null || (name = device2.getName()) == null) {
                            name = "";
                        }
                        dialogBuilder.setText(name);
                        EditTextsKt.moveCursorToEnd(dialogBuilder.getDialog().getEditText());
                        // The hint also serves as the message shown when Save is pressed with an
                        // empty field.
                        dialogBuilder.setPositiveButton(TextManager.TextLookup.getText(StringKey.BUTTON_SAVE_TEXT), new MainDeviceRenameAction(hint, device2, fragment2, str3, str4));
                        dialogBuilder.setCancelListener(TextManager.TextLookup.getText(StringKey.BUTTON_CANCEL_TEXT), new MainDeviceRefreshAction(fragment2, str3));
                        EditDialog editDialog = dialogBuilder.getDialog();
                        // The dialog is stored on the fragment before it is shown.
                        fragment2.setEditDialog(editDialog);
                        if (editDialog != null) {
                            editDialog.show();
                            return;
                        }
                        return;
                    }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 0 means delay and then re-post; any other value builds and shows the dialog.
     */
    public final int mode;

    // Rethrows checked exceptions (such as from Thread.sleep) without wrapping them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
