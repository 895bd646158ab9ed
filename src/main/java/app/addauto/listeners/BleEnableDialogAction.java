/*
 * Dialog action that asks for Bluetooth to be turned on when a hint dialog's button runs it. The
 * dialog passed in is only null-checked; the work depends on the fragment and the platform
 * version.
 */
package app.addauto.listeners;

import android.content.Intent;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;

import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoWifiFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import ble2.BleHelper;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

public final class BleEnableDialogAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    /**
     * Supplies the enable-request launcher on API 31 and newer; it is held for the action's whole
     * life.
     */
    public final AddAutoWifiFragment fragment;

    public BleEnableDialogAction(AddAutoWifiFragment addAutoWifiFragment) {
        super(1);
        this.fragment = addAutoWifiFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(HintDialog hintDialog) {
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        // From API 31 the system enable request is launched. Older versions turn Bluetooth on
        // through BleHelper.release directly.
        if (Build.VERSION.SDK_INT >= 31) {
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            ActivityResultLauncher<Intent> activityResultLauncher = this.fragment.requestBleEnableLaunch;
            // The fragment must have registered requestBleEnableLaunch before this runs; if it is
            // still null, the action throws UninitializedPropertyAccessException and no request is
            // sent.
            if (activityResultLauncher != null) {
                activityResultLauncher.launch(intent);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("requestBleEnableLaunch");
                throw null;
            }
        } else {
            BleHelper.Companion.getInstance().release();
        }
        return Unit.INSTANCE;
    }
}
