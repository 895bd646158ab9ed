package listeners;

import androidx.activity.result.ActivityResultLauncher;

import com.lorrotor.homgar.ui.activity.AddDeviceScanCodeActivity;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

/**
 * Dialog callback that launches the request for cameraPermission and returns fi.m_2.a.
 */
public final class AddDevicePermissionDialogLambda extends qi.j_2 implements pi.l_2 {
   public final AddDeviceScanCodeActivity activity;

   public AddDevicePermissionDialogLambda(AddDeviceScanCodeActivity scanCodeActivity) {
      super(1);
      this.activity = scanCodeActivity;
   }

   @Override
   public final Object invoke(Object dialog) {
      AddDeviceScanCodeActivity activity = this.activity;
      qi.i_2.f((HintDialog)dialog, "it");
      ActivityResultLauncher<String> permissionLaunch = this.activity.requestPermissionLaunch;
      // The launcher must be registered before the dialog fires; otherwise qi.i_2.l is called and
      // a throw follows.
      if (permissionLaunch != null) {
         permissionLaunch.launch(activity.cameraPermission);
         return fi.m_2.a;
      } else {
         qi.i_2.l("requestPermissionLaunch");
         throw null;
      }
   }
}
