/*
 * Click handler that closes the TransparentSetDialog it holds. Its untyped invoke casts the
 * argument to View, so a non-View argument throws ClassCastException, and returns Unit.INSTANCE as
 * a Kotlin function must.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.widget.dialog.TransparentSetDialog;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 *  关闭透明度视图
 */
public final class TransparentSetDismissListener extends Lambda implements Function1 {
    public final TransparentSetDialog dialog;

    public TransparentSetDismissListener(TransparentSetDialog transparentSetDialog) {
        super(1);
        dialog = transparentSetDialog;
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
