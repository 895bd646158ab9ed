/*
 * Supplies the five pages of the main pager and builds a new fragment for each requested position
 * from 0 to 4. MainTabCheckedListener relies on this position order when it calls setCurrentItem
 * with 0 to 4.
 */
package app.ui.listeners;

import androidx.fragment.app.FragmentManager;

import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpHomeFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpInfoFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpMeFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpPlanFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpSmartFragment;
import com.qmuiteam.qmui.arch.QMUIFragmentPagerAdapter;

public final class MainPagerAdapter extends QMUIFragmentPagerAdapter {
   @Override
   public final int getCount() {
      // The fixed page count must match the cases below and the tab indices that the tab listener
      // uses.
      return 5;
   }

   @Override
   public final BaseFragment createFragment(int position) {
      Object fragment;
      switch(position) {
      case 0:
      // Any position outside 0 to 4 falls back to the home page instead of failing.
      default:
         fragment = new SpHomeFragment();
         break;
      case 1:
         fragment = new SpInfoFragment();
         break;
      case 2:
         fragment = new SpPlanFragment();
         break;
      case 3:
         fragment = new SpMeFragment();
         break;
      case 4:
         fragment = new SpSmartFragment();
      }

      return (BaseFragment)fragment;
   }

   public MainPagerAdapter(FragmentManager manager) {
      super(manager);
   }
}
