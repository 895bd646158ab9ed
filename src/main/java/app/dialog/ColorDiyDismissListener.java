/*
 * Click handler that dismisses the ColorDiyDialog passed to its constructor; the untyped invoke
 * casts its argument to View and returns Unit.INSTANCE so it can serve as a Kotlin view-click
 * lambda.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.widget.dialog.ColorDiyDialog;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 * 颜色选择视图  --- 关闭
 */
public final class ColorDiyDismissListener extends Lambda implements Function1 {
    public final ColorDiyDialog dialog;

    public ColorDiyDismissListener(ColorDiyDialog colorDiyDialog) {
        super(1);
        dialog = colorDiyDialog;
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
