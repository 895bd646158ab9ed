/*
 * Popup menu click listener that opens HomeSettingsFragment for the home currently held in
 * Business.INSTANCE, passing its id under HID, and then closes the popup. The two index branches
 * run the same steps and differ only in which companion object they load: SpHomeFragment's for 0
 * and HomeFragment's for any other value.
 */
package app.ui.listeners;

import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpHomeFragment;
import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.lorrotor.homgar.ui.fragment.home.HomeSettingsFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import kotlin.jvm.internal.Intrinsics;

public final class PopupHomeSettingsListener implements View.OnClickListener {
    public final int index;
    public final PopupWindow popupWindow;
    /**
     * This must be a QMUIFragment at click time, since each branch casts it in order to start the
     * settings screen.
     */
    public final BaseMvpFragment fragment;

    @Override
    public final void onClick(final View view) {
        switch (this.index) {
            case 0: {
                final PopupWindow popupWindow = this.popupWindow;
                final QMUIFragment qmuiFragment = (QMUIFragment) this.fragment;
                final SpHomeFragment.Companion companion = SpHomeFragment.Companion;
                Intrinsics.checkNotNullParameter(popupWindow, "$popupWindow");
                Intrinsics.checkNotNullParameter(qmuiFragment, "this$0");
                // The home is read on each click, so the settings that open belong to whatever
                // home is current at that moment, not when the popup was built.
                final Home mHome = Business.INSTANCE.getMHome();
                // With no current home nothing opens, but the popup is still dismissed below.
                if (mHome != null) {
                    final Bundle arguments = new Bundle();
                    // Unlike the path in HomeCreatedAction, not_show_delete is not set here.
                    arguments.putString("HID", mHome.getHid());
                    final HomeSettingsFragment fragment = new HomeSettingsFragment();
                    fragment.setArguments(arguments);
                    qmuiFragment.startFragment(fragment);
                }
                // The popup is dismissed on every click, after any fragment has been started.
                popupWindow.dismiss();
                break;
            }
            default: {
                final PopupWindow popupWindow2 = this.popupWindow;
                final QMUIFragment qmuiFragment2 = (QMUIFragment) this.fragment;
                final HomeFragment.Companion companion2 = HomeFragment.Companion;
                Intrinsics.checkNotNullParameter(popupWindow2, "$popupWindow");
                Intrinsics.checkNotNullParameter(qmuiFragment2, "this$0");
                final Home mHome = Business.INSTANCE.getMHome();
                if (mHome != null) {
                    final Bundle arguments = new Bundle();
                    arguments.putString("HID", mHome.getHid());
                    final HomeSettingsFragment fragment = new HomeSettingsFragment();
                    fragment.setArguments(arguments);
                    qmuiFragment2.startFragment(fragment);
                }
                popupWindow2.dismiss();
                break;
            }
        }
    }

    /**
     * The fragment is stored as BaseMvpFragment but used as a QMUIFragment, so it must be one.
     */
    public PopupHomeSettingsListener(final PopupWindow popupWindow, final BaseMvpFragment fragment, final int index) {
        this.index = index;
        this.popupWindow = popupWindow;
        this.fragment = fragment;
    }
}
