/*
 * Kotlin function object used as a HintDialog callback for RnActivity. When invoked, it starts the
 * activity's permission launcher with the storagePermissions array and returns Unit.INSTANCE.
 */
package listeners;

import androidx.activity.result.ActivityResultLauncher;

import com.lorrotor.homgar.ui.activity.RnActivity;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RnLocationPermissionDialogLambda extends Lambda implements Function1 {
   public final RnActivity activity;

   public RnLocationPermissionDialogLambda(RnActivity activity) {
      super(1);
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object dialog) {
      Intrinsics.checkNotNullParameter((HintDialog)dialog, "it");
      ActivityResultLauncher permissionLaunch = this.activity.permissionLauncher;
      // If the launcher was never assigned, throwUninitializedPropertyAccessException throws; the
      // throw null only lets the branch end without a return value.
      if (permissionLaunch != null) {
         permissionLaunch.launch(this.activity.storagePermissions);
         return Unit.INSTANCE;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("requestPermissionLaunch");
         throw null;
      }
   }
}
