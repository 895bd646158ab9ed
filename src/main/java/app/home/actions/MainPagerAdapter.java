/*
 * Supplies the five pages of the main view pager, building a fresh fragment whenever the pager
 * asks for a page index. The indexes match the tab listener's setCurrentItem calls: 0 home, 1
 * plan, 2 smart, 3 event, 4 me.
 */
package app.home.actions;

import androidx.fragment.app.FragmentManager;

import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpPlanFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpSmartFragment;
import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.lorrotor.homgar.ui.fragment.MeFragment;
import com.lorrotor.homgar.ui.fragment.device.EventFragment;
import com.qmuiteam.qmui.arch.QMUIFragmentPagerAdapter;

public final class MainPagerAdapter extends QMUIFragmentPagerAdapter {
    @Override
    public final BaseFragment createFragment(int i) {
        BaseFragment baseFragment;
        // Any index other than 1 to 4, including 0, falls to the innermost else and yields a
        // HomeFragment; for example 3 fails the first two tests and returns an EventFragment.
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        HomeFragment.Companion companion = HomeFragment.Companion;
                        companion.getClass();
                        baseFragment = new HomeFragment();
                    } else {
                        MeFragment.Companion companion2 = MeFragment.Companion;
                        companion2.getClass();
                        baseFragment = new MeFragment();
                    }
                } else {
                    baseFragment = new EventFragment();
                }
            } else {
                baseFragment = new SpSmartFragment();
            }
        } else {
            baseFragment = new SpPlanFragment();
        }
        return baseFragment;
    }

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public final int getCount() {
        // Fixed at five; a larger count without a new branch above would give extra home pages.
        return 5;
    }
}
