package listeners;

import android.content.DialogInterface;

import com.lorrotor.homgar.ui.activity.AddDeviceScanCodeActivity;
import androidx.core.content.ContextCompat;
import com.king.camera.scan.BaseCameraScan;
import kotlin.jvm.internal.Intrinsics;

/**
 * On dismiss, turns the scanner's image analysis on when ContextCompat.checkSelfPermission returns 0 for the camera permission.
 */
public final class CameraPermissionDismissListener implements DialogInterface.OnDismissListener {
   public final AddDeviceScanCodeActivity activity;

   public CameraPermissionDismissListener(AddDeviceScanCodeActivity scanCodeActivity) {
      this.activity = scanCodeActivity;
   }

   @Override
   public final void onDismiss(DialogInterface dialogInterface) {
      AddDeviceScanCodeActivity scanCodeActivity = this.activity;
      Intrinsics.checkNotNullParameter(scanCodeActivity, "this$0");
      if (ContextCompat.checkSelfPermission(scanCodeActivity, "android.permission.CAMERA") == 0) {
         BaseCameraScan cameraScan = scanCodeActivity.cameraScan;
         // A null cameraScan goes to Intrinsics.throwUninitializedPropertyAccessException and then throws, so the field must be set before the
         // dialog closes.
         if (cameraScan == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCameraScan");
            throw null;
         }
         cameraScan.setAnalyzeImage(true);
      }

   }
}
