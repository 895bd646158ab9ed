/*
 * Click handler that closes the given ColorSelectDialog; the clicked view is only null-checked and
 * not otherwise used.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.widget.dialog.ColorSelectDialog;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class ColorDialogDismissClick extends Lambda implements Function1 {
    public final ColorSelectDialog dialog;

    public ColorDialogDismissClick(ColorSelectDialog colorSelectDialog) {
        // Arity 1 matches invoke's single argument, the clicked view.
        super(1);
        this.dialog = colorSelectDialog;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        this.dialog.dismiss();
        return Unit.INSTANCE;
    }
}
