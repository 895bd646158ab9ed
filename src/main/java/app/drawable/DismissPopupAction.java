/*
 * Kotlin one-argument lambda that ignores its argument and dismisses the home-selection popup;
 * SelectHomePopupWindow binds it as the click handler of its parent layout.
 */
package app.drawable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class DismissPopupAction extends Lambda implements Function1 {
    public final SelectHomePopupWindow popup;

    public DismissPopupAction(SelectHomePopupWindow selectHomePopupWindow) {
        super(1);
        this.popup = selectHomePopupWindow;
    }

    @Override
    public Object invoke(Object p1) {
        this.popup.dismiss();
        return Unit.INSTANCE;
    }
}
