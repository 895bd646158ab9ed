package listeners;

import androidx.activity.result.ActivityResultLauncher;

import com.lorrotor.homgar.ui.activity.AddDeviceScanCodeActivity;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Dialog callback that launches the request for cameraPermission and returns Unit.INSTANCE.
 */
public final class AddDevicePermissionDialogLambda extends Lambda implements Function1 {
   public final AddDeviceScanCodeActivity activity;

   public AddDevicePermissionDialogLambda(AddDeviceScanCodeActivity scanCodeActivity) {
      super(1);
      this.activity = scanCodeActivity;
   }

   @Override
   public final Object invoke(Object dialog) {
      AddDeviceScanCodeActivity activity = this.activity;
      Intrinsics.checkNotNullParameter((HintDialog)dialog, "it");
      ActivityResultLauncher<String> permissionLaunch = this.activity.requestPermissionLauncher;
      // The launcher must be registered before the dialog fires; otherwise Intrinsics.throwUninitializedPropertyAccessException is called and
      // a throw follows.
      if (permissionLaunch != null) {
         permissionLaunch.launch(activity.cameraPermission);
         return Unit.INSTANCE;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("requestPermissionLaunch");
         throw null;
      }
   }
}
