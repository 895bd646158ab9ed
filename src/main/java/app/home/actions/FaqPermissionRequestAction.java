/*
 * Run with the hint dialog, it starts the fragment's permission launcher with the fragment's
 * permission list. The launcher must be assigned before this runs; while it is still null the call
 * throws an uninitialized-property exception naming requestPermissionLaunch.
 */
package app.home.actions;

import androidx.activity.result.ActivityResultLauncher;

import com.lorrotor.homgar.ui.fragment.FaqFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FaqPermissionRequestAction extends Lambda implements Function1 {
    public final FaqFragment faqFragment;

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        FaqFragment faqFragment = this.faqFragment;
        // Read straight from the fragment's field at call time, so a launcher assigned after
        // construction is still used.
        ActivityResultLauncher<String[]> launcher = faqFragment.requestPermissionLaunch;
        if (launcher != null) {
            launcher.launch(faqFragment.getPermissions());
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("requestPermissionLaunch");
        // Never reached, because the call above always throws; it only ends the branch for the
        // Java compiler.
        throw null;
    }

    public FaqPermissionRequestAction(FaqFragment faqFragment) {
        super(1);
        this.faqFragment = faqFragment;
    }
}
