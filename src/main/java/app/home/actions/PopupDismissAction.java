/*
 * Click handler that closes the captured popup window; the clicked view must be non-null but is
 * otherwise unused, and Unit is returned for Kotlin callers.
 */
package app.home.actions;

import android.view.View;
import android.widget.PopupWindow;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PopupDismissAction extends Lambda implements Function1 {
    /**
     * Fixed at construction, so every click closes the same popup.
     */
    public final PopupWindow popupWindow;

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        popupWindow.dismiss();
        return Unit.INSTANCE;
    }

    public PopupDismissAction(PopupWindow popupWindow) {
        super(1);
        this.popupWindow = popupWindow;
    }
}
