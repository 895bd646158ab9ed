/*
 * Runs when a dialog of AddDeviceScanCodeActivity closes and branches on the camera permission,
 * where 0 from ContextCompat.checkSelfPermission means granted.
 */
package listeners;

import android.content.DialogInterface;

import com.lorrotor.homgar.ui.activity.AddDeviceScanCodeActivity;
import androidx.core.content.ContextCompat;
import com.king.camera.scan.BaseCameraScan;
import kotlin.jvm.internal.Intrinsics;

/**
 * On dismiss, asks for the camera permission again unless the check returns 0; in that case it
 * turns the scanner's image analysis on.
 */
public final class CameraSettingsDismissListener implements DialogInterface.OnDismissListener {
   public final AddDeviceScanCodeActivity activity;

   public CameraSettingsDismissListener(AddDeviceScanCodeActivity activityScanCodeActivity) {
      this.activity = activityScanCodeActivity;
   }

   @Override
   public final void onDismiss(DialogInterface dialogInterface) {
      AddDeviceScanCodeActivity activity = this.activity;
      // Throws if the listener was built with a null activity.
      Intrinsics.checkNotNullParameter(activity, "this$0");
      // The check runs against the activity's host context rather than against the activity
      // itself.
      if (ContextCompat.checkSelfPermission(activity.getHostContext(), "android.permission.CAMERA") != 0) {
         activity.requestCameraPermission();
      } else {
         BaseCameraScan cameraScan = activity.cameraScan;
         // A cameraScan still unset at this point fails through
         // throwUninitializedPropertyAccessException, so the scanner must be created before this
         // dialog can close.
         if (cameraScan == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCameraScan");
            throw null;
         }
         cameraScan.setAnalyzeImage(true);
      }

   }
}
