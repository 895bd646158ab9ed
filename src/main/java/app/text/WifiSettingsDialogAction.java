package app.text;

import android.content.Intent;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

/**
 * Dialog callback that opens the system Wi-Fi settings screen from the helper's activity.
 */
public final class WifiSettingsDialogAction extends qi.j_2 implements pi.l_2 {
   public final WifiLocationPermissionHelper helper;

   public WifiSettingsDialogAction(WifiLocationPermissionHelper helper) {
      super(1);
      this.helper = helper;
   }

   @Override
   public final Object invoke(Object dialog) {
      qi.i_2.f((HintDialog)dialog, "it");
      Intent intent = new Intent();
      intent.setAction("android.settings.WIFI_SETTINGS");
      intent.addFlags(268435456);
      this.helper.activity.startActivity(intent);
      return fi.m_2.a;
   }
}
