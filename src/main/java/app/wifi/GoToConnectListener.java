package app.wifi;

import android.content.Intent;
import android.provider.Settings;

import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoWifiFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * "Go to connect" in the Wi-Fi hint of AddAutoWifiFragment: opens the system Wi-Fi settings, where
 * the phone joins the network the device needs.
 */
public final class GoToConnectListener extends Lambda implements Function1 {
    public final AddAutoWifiFragment fragment;

    public GoToConnectListener(AddAutoWifiFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object obj) {
        HintDialog dialog = (HintDialog) obj;
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        fragment.startActivity(intent);
        return Unit.INSTANCE;
    }
}
