/*
 * Popup menu handler that takes the tapped view, opens a new SpSmartManageFragment from
 * SpSmartFragment and then dismisses the popup.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.PopupWindow;

import com.lorrotor.homgar.smartPlus.ui.fragment.SpSmartFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpSmartManageFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SmartManageMenuAction extends Lambda implements Function1 {
    public final SpSmartFragment fragment;
    public final PopupWindow popupWindow;

    public SmartManageMenuAction(SpSmartFragment fragment, PopupWindow popupWindow) {
        // Arity 1, matching Function1, which is invoked with the tapped view.
        super(1);
        this.fragment = fragment;
        this.popupWindow = popupWindow;
    }

    @Override
    public final Object invoke(Object arg) {
        final View view = (View) arg;
        // A null view throws here, before any fragment is started.
        Intrinsics.checkNotNullParameter(view, "it");
        final SmartManageMenuAction action = this;
        final SpSmartFragment spSmartFragment = action.fragment;
        final SpSmartManageFragment spSmartManageFragment = new SpSmartManageFragment();
        spSmartFragment.startFragment(spSmartManageFragment);
        // Dismissed only after startFragment returns, so an exception thrown by startFragment
        // leaves the popup open.
        action.popupWindow.dismiss();
        // Returns Unit, as a Kotlin function with no result does.
        return Unit.INSTANCE;
    }
}
