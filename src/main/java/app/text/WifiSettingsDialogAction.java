/*
 * Dialog callback that opens the system Wi-Fi settings screen. After checking that the HintDialog
 * argument is non-null, it builds an intent with the Wi-Fi settings action and starts it from the
 * helper's activity.
 */
package app.text;

import android.content.Intent;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class WifiSettingsDialogAction extends Lambda implements Function1 {
   public final WifiLocationPermissionHelper helper;

   public WifiSettingsDialogAction(WifiLocationPermissionHelper helper) {
      super(1);
      this.helper = helper;
   }

   @Override
   public final Object invoke(Object dialog) {
      Intrinsics.checkNotNullParameter((HintDialog)dialog, "it");
      Intent intent = new Intent();
      intent.setAction("android.settings.WIFI_SETTINGS");
      intent.addFlags(268435456);
      this.helper.activity.startActivity(intent);
      return Unit.INSTANCE;
   }
}
