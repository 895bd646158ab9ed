/*
 * Tab adapter serving fragments from a caller-supplied list. The page count tracks the list size,
 * and each position returns the stored fragment. The constructor keeps the given list object, so
 * edits to it show up here.
 */
package app.ui.adapter2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public final class TabFragmentAdapter extends FragmentPagerAdapter {
    public final ArrayList<Fragment> fragments;

    public TabFragmentAdapter(ArrayList<Fragment> list, FragmentManager manager) {
        super(manager);
        this.fragments = list;
    }

    @Override
    public final int getCount() {
        return this.fragments.size();
    }

    @Override
    public final Fragment getItem(int position) {
        // Valid positions are 0 to size minus 1; anything else makes the list throw.
        Object fragment = this.fragments.get(position);
        return ((Fragment)fragment);
    }
}
