/*
 * A Kotlin click lambda that closes a transparency-setting dialog. It checks the clicked view for
 * null, dismisses the dialog without applying anything, and returns Unit.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TransparentSetCancelAction extends Lambda implements Function1 {
    public final TransparentSetDialog dialog;

    @Override
    public Object invoke(Object p1) {
        Intrinsics.checkNotNullParameter((View) p1, "it");
        this.dialog.dismiss();
        return Unit.INSTANCE;
    }

    public TransparentSetCancelAction(TransparentSetDialog dialog) {
        super(1);
        this.dialog = dialog;
    }
}
