/*
 * Dialog callback for the home screen that turns the fragment's notify-settings flag off when the
 * hint dialog's button fires. The dialog argument is only null-checked; it is not dismissed here.
 */
package app.home.actions;

import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Action that sets the fragment's persisted flag back to false.
 */
public final class DismissHomeFlagAction extends Lambda implements Function1 {

    public final HomeFragment fragment;

    public DismissHomeFlagAction(HomeFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // The cast throws ClassCastException if the caller passes anything other than a
        // HintDialog.
        HintDialog it = (HintDialog) o;
        Intrinsics.checkNotNullParameter(it, "it");
        fragment.setShowNotifySettings(false);
        return Unit.INSTANCE;
    }
}
