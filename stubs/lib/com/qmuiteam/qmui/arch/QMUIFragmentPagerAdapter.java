/*
 * Small working replacement for QMUI arch's QMUIFragmentPagerAdapter, written from the app's
 * calls: a ViewPager adapter whose pages are QMUIFragments made by createFragment(position).
 */
package com.qmuiteam.qmui.arch;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public abstract class QMUIFragmentPagerAdapter extends FragmentPagerAdapter {

    @SuppressWarnings("deprecation")
    public QMUIFragmentPagerAdapter(@NonNull FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public abstract QMUIFragment createFragment(int position);

    @NonNull
    @Override
    public final Fragment getItem(int position) {
        return createFragment(position);
    }
}
