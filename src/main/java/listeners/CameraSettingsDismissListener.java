package listeners;

import android.content.DialogInterface;

import com.lorrotor.homgar.ui.activity.AddDeviceScanCodeActivity;

/**
 * On dismiss, asks for the camera permission again unless the check returns 0; in that case it
 * sets the scanner's i flag.
 */
public final class CameraSettingsDismissListener implements DialogInterface.OnDismissListener {
   public final AddDeviceScanCodeActivity activity;

   public CameraSettingsDismissListener(AddDeviceScanCodeActivity activityScanCodeActivity) {
      this.activity = activityScanCodeActivity;
   }

   @Override
   public final void onDismiss(DialogInterface dialogInterface) {
      AddDeviceScanCodeActivity activity = this.activity;
      int i = AddDeviceScanCodeActivity.DEFAULT_FLAG;
      qi.i_2.f(activity, "this$0");
      // The check runs against getHostContext, not against the activity itself.
      if (n1.b_2.a(activity.getHostContext(), "android.permission.CAMERA") != 0) {
         activity.requestCameraPermission();
      } else {
         com.king.camera.scan.a_2 cameraScan = activity.cameraScan;
         if (cameraScan == null) {
            qi.i_2.l("mCameraScan");
            throw null;
         }
         cameraScan.i = true;
      }

   }
}
