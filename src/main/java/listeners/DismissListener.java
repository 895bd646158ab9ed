/*
 * One dismiss listener serves three screens, with kind choosing both the action and the type that
 * target is cast to. Kind 0 turns scanner image analysis back on in AddDeviceScanCodeActivity once
 * the camera permission is granted. Kind 1 clears AlarmListFragment's dialogShowing flag under
 * that fragment's lock. Any other kind re-enables the night start time view of
 * HWS388WRFBacklightFragment.
 */
package listeners;

import android.content.DialogInterface;
import android.widget.TextView;

import com.lorrotor.homgar.ui.activity.AddDeviceScanCodeActivity;
import com.lorrotor.homgar.ui.fragment.device.AlarmListFragment;
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRFBacklightFragment;
import androidx.core.content.ContextCompat;
import com.king.camera.scan.BaseCameraScan;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class DismissListener implements DialogInterface.OnDismissListener {
   /**
    * Only 0 and 1 have their own branches; every other value falls through to the backlight
    * fragment case.
    */
   public final int kind;
   public final Object target;

   @Override
   public final void onDismiss(DialogInterface dialog) {
      switch (this.kind) {
         case 0:
            AddDeviceScanCodeActivity scanCodeActivity = (AddDeviceScanCodeActivity) this.target;
            Intrinsics.checkNotNullParameter(scanCodeActivity, "this$0");
            // A result of 0 from checkSelfPermission means granted; otherwise the scanner is left
            // as it is.
            if (ContextCompat.checkSelfPermission(scanCodeActivity, "android.permission.CAMERA") == 0) {
               BaseCameraScan cameraScan = scanCodeActivity.cameraScan;
               if (cameraScan == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("mCameraScan");
                  throw null;
               }

               cameraScan.setAnalyzeImage(true);
            }

            return;
         case 1:
            AlarmListFragment alarmListFragment = (AlarmListFragment) this.target;
            Intrinsics.checkNotNullParameter(alarmListFragment, "this$0");
            // The reset happens inside the fragment's lock object; a flag that is already false is
            // left unchanged.
            synchronized (alarmListFragment.lock) {
               if (alarmListFragment.dialogShowing) {
                  alarmListFragment.dialogShowing = false;
               }

               Unit unit = Unit.INSTANCE;
            }
            return;
         default:
            HWS388WRFBacklightFragment backlightFragment = (HWS388WRFBacklightFragment) this.target;
            Intrinsics.checkNotNullParameter(backlightFragment, "this$0");
            TextView view = backlightFragment.nightStartTimeView;
            // A null view fails through Intrinsics.throwUninitializedPropertyAccessException; otherwise the night start time view is enabled
            // again after dismiss.
            if (view == null) {
               Intrinsics.throwUninitializedPropertyAccessException("tvNightStartTime");
               throw null;
            } else {
               view.setEnabled(true);
            }
      }
   }

   /**
    * The target must match kind: a target of another type makes the cast in onDismiss throw
    * ClassCastException.
    */
   public DismissListener(Object target, int kind) {
      this.target = target;
      this.kind = kind;
   }
}
