/*
 * A Kotlin click lambda that closes a tariff input dialog. It checks the clicked view for null,
 * dismisses the dialog without reading the entered value, and returns Unit.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.widget.dialog.TariffInputDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TariffInputCancelAction extends Lambda implements Function1 {
    public final TariffInputDialog dialog;

    @Override
    public Object invoke(Object p1) {
        Intrinsics.checkNotNullParameter((View) p1, "it");
        this.dialog.dismiss();
        return Unit.INSTANCE;
    }

    public TariffInputCancelAction(TariffInputDialog dialog1) {
        super(1);
        this.dialog = dialog1;
    }
}
