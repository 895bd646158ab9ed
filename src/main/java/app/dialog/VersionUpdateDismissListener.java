/*
 * Click handler that dismisses the VersionUpdateDialog it was constructed with. The untyped invoke
 * casts its argument to View, so a non-View argument throws ClassCastException, and returns
 * Unit.INSTANCE to satisfy Function1.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.widget.dialog.VersionUpdateDialog;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 * APP更新  --- 关闭
 */
public final class VersionUpdateDismissListener extends Lambda implements Function1 {
    public final VersionUpdateDialog dialog;

    public VersionUpdateDismissListener(VersionUpdateDialog versionUpdateDialog) {
        super(1);
        dialog = versionUpdateDialog;
    }

    @Override
    public Object invoke(Object view) {
        this.invoke((View)view);
        return Unit.INSTANCE;
    }

    public final void invoke(@org.jetbrains.annotations.NotNull View it) {
        dialog.dismiss();
    }
}
