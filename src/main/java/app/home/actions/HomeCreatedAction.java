/*
 * Callback run with a string once a home is created. It hands the string to the home tab
 * presenter. Then, if the shared Business state marks a create-only-home flow, it clears that mark
 * and pushes the settings screen for the current home with its delete option hidden.
 */
package app.home.actions;

import android.os.Bundle;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.lorrotor.homgar.ui.fragment.home.HomeSettingsFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import app.device.HomeTabPresenter;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Passes the given string to the home presenter; after a create-only-home flow,
 * opens the current home's settings with deletion hidden.
 */
public final class HomeCreatedAction extends Lambda implements Function1 {

    public final HomeFragment fragment;

    public HomeCreatedAction(HomeFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        String str = (String) o;
        Intrinsics.checkNotNullParameter(str, "it");
        // The fragment's presenter must be a HomeTabPresenter; any other presenter type makes the
        // cast throw.
        BaseMvpFragment mvpFragment = fragment;
        ((HomeTabPresenter) mvpFragment.getPresenter()).acceptAgreement(str);
        Business business = Business.INSTANCE;
        // The flag is cleared before navigating, so the settings screen opens at most once each
        // time the flag is set. The flag also stays cleared when there is no current home and
        // nothing is opened.
        if (business.getCreateOnlyHome()) {
            business.setCreateOnlyHome(false);
            Home mHome = business.getMHome();
            if (mHome != null) {
                QMUIFragment hostFragment = fragment;
                Bundle arguments = new Bundle();
                arguments.putString("HID", mHome.getHid());
                arguments.putBoolean("not_show_delete", true);
                HomeSettingsFragment fragment2 = new HomeSettingsFragment();
                fragment2.setArguments(arguments);
                hostFragment.startFragment(fragment2);
            }
        }
        return Unit.INSTANCE;
    }
}
