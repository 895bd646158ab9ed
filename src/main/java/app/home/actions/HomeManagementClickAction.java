/*
 * Click handler for a popup entry: it opens a new home-management fragment from the home fragment
 * and then dismisses the captured popup window. Both objects are fixed at construction, so the
 * handler always acts on the same fragment and popup.
 */
package app.home.actions;

import android.view.View;
import android.widget.PopupWindow;

import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.lorrotor.homgar.ui.fragment.home.HomeManagementFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HomeManagementClickAction extends Lambda implements Function1 {
    public final HomeFragment homeFragment;
    public final PopupWindow popupWindow;

    @Override
    public final Object invoke(Object obj) {
        View view = (View) obj;
        // The clicked view is only checked for null; it plays no other part.
        Intrinsics.checkNotNullParameter(view, "it");
        QMUIFragment homeFragment = this.homeFragment;
        // The new fragment is started first and the popup is closed afterwards, both within the
        // same click.
        homeFragment.startFragment(HomeManagementFragment.Factory.newInstance());
        popupWindow.dismiss();
        return Unit.INSTANCE;
    }

    public HomeManagementClickAction(HomeFragment homeFragment, PopupWindow popupWindow) {
        super(1);
        this.homeFragment = homeFragment;
        this.popupWindow = popupWindow;
    }
}
