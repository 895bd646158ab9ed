package listeners;

import android.content.DialogInterface;

import com.lorrotor.homgar.ui.activity.AddDeviceScanCodeActivity;

/**
 * On dismiss, sets the scanner's i flag when n1.b_2.a returns 0 for the camera permission.
 */
public final class CameraPermissionDismissListenerB implements DialogInterface.OnDismissListener {
   public final AddDeviceScanCodeActivity activity;

   public CameraPermissionDismissListenerB(AddDeviceScanCodeActivity scanCodeActivity) {
      this.activity = scanCodeActivity;
   }

   @Override
   public final void onDismiss(DialogInterface dialogInterface) {
      AddDeviceScanCodeActivity scanCodeActivity = this.activity;
      int i = AddDeviceScanCodeActivity.DEFAULT_FLAG;
      qi.i_2.f(scanCodeActivity, "this$0");
      if (n1.b_2.a(scanCodeActivity, "android.permission.CAMERA") == 0) {
         com.king.camera.scan.a_2 cameraScan = scanCodeActivity.cameraScan;
         // A null cameraScan goes to qi.i_2.l and then throws, so the field must be set before the
         // dialog closes.
         if (cameraScan == null) {
            qi.i_2.l("mCameraScan");
            throw null;
         }
         cameraScan.i = true;
      }

   }
}
