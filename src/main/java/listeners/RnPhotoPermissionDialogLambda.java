package listeners;

import androidx.activity.result.ActivityResultLauncher;

import com.lorrotor.homgar.ui.activity.RnActivity;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

/**
 * Dialog callback that launches the request for cameraPermissions. It fails with a throw if the
 * launcher is unset.
 */
public final class RnPhotoPermissionDialogLambda extends qi.j_2 implements pi.l_2 {
   public final RnActivity activity;

   public RnPhotoPermissionDialogLambda(RnActivity activity) {
      super(1);
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object dialog) {
      qi.i_2.f((HintDialog)dialog, "it");
      ActivityResultLauncher permissionLaunch = this.activity.permissionLauncher;
      // The launcher must be registered before the dialog fires.
      if (permissionLaunch != null) {
         permissionLaunch.launch(this.activity.cameraPermissions);
         return fi.m_2.a;
      } else {
         qi.i_2.l("requestPermissionLaunch");
         throw null;
      }
   }
}
