/*
 * Callback given a string that passes it to the home tab presenter's acceptAgreement. Then, if
 * Business.INSTANCE reports getCreateOnlyHome as true, it clears that flag and opens
 * HomeSettingsFragment for the current home. The flag is cleared before the home is looked up, so
 * this block runs at most once per time the flag is set, even when no current home exists.
 */
package app.ui.listeners;

import android.os.Bundle;

import app.device.HomeTabPresenter;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpHomeFragment;
import com.lorrotor.homgar.ui.fragment.home.HomeSettingsFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HomeCreatedAction extends Lambda<Unit> implements Function1<String, Unit> {
    public final SpHomeFragment fragment;

    public HomeCreatedAction(final SpHomeFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(final String s) {
        final String s2 = s;
        Intrinsics.checkNotNullParameter(s2, "it");
        final BaseMvpFragment baseMvpFragment = this.fragment;
        final SpHomeFragment.Companion companion = SpHomeFragment.Companion;
        ((HomeTabPresenter) baseMvpFragment.getPresenter()).acceptAgreement(s2);
        final Business instance = Business.INSTANCE;
        // After the only home has been created, open its settings once.
        if (instance.getCreateOnlyHome()) {
            // The flag is cleared before the null check on the home, so a missing home still uses
            // it up and later calls skip this block.
            instance.setCreateOnlyHome(false);
            final Home mHome = instance.getMHome();
            if (mHome != null) {
                final QMUIFragment qmuiFragment = this.fragment;
                final Bundle arguments = new Bundle();
                arguments.putString("HID", mHome.getHid());
                // This path sets not_show_delete to true; the home-settings entry in
                // PopupHomeSettingsListener passes only HID.
                arguments.putBoolean("not_show_delete", true);
                final HomeSettingsFragment fragment = new HomeSettingsFragment();
                fragment.setArguments(arguments);
                qmuiFragment.startFragment(fragment);
            }
        }
        return Unit.INSTANCE;
    }
}
