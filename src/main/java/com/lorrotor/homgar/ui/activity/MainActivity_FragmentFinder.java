/*
 * Maps the three fragments MainActivity can start with to ids and back: CreateHomeFragment 100,
 * MainFragment 101, SpMainFragment 102. An unknown class gives -1 and an unknown id gives null.
 */
package com.lorrotor.homgar.ui.activity;

import com.lorrotor.homgar.smartPlus.ui.fragment.SpMainFragment;
import com.lorrotor.homgar.ui.fragment.MainFragment;
import com.lorrotor.homgar.ui.fragment.home.CreateHomeFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import java.util.HashMap;
import java.util.Map;
import com.qmuiteam.qmui.arch.first.FirstFragmentFinder;

public class MainActivity_FragmentFinder implements FirstFragmentFinder {

   private Map<Class<? extends QMUIFragment>, Integer> mClassToIdMap = new HashMap();
   private Map<Integer, Class<? extends QMUIFragment>> mIdToClassMap = new HashMap();

   public MainActivity_FragmentFinder() {
      // SplashNavigateAction opens MainActivity with either MainFragment or CreateHomeFragment;
      // both are registered here.
      this.mClassToIdMap.put(CreateHomeFragment.class, Integer.valueOf(100));
      this.mIdToClassMap.put(Integer.valueOf(100), CreateHomeFragment.class);
      this.mClassToIdMap.put(MainFragment.class, Integer.valueOf(101));
      this.mIdToClassMap.put(Integer.valueOf(101), MainFragment.class);
      this.mClassToIdMap.put(SpMainFragment.class, Integer.valueOf(102));
      this.mIdToClassMap.put(Integer.valueOf(102), SpMainFragment.class);
   }

   public int getIdByFragmentClass(Class<? extends QMUIFragment> fragmentClass) {
      // A missing class gives null from the map, which is turned into -1 below instead of being
      // unboxed.
      Integer id = (Integer)this.mClassToIdMap.get(fragmentClass);
      int result;
      if(id != null) {
         result = id.intValue();
      } else {
         result = -1;
      }

      return result;
   }

   public Class<? extends QMUIFragment> getFragmentClassById(int id) {
      // For example, 102 returns SpMainFragment, while 103 returns null.
      return (Class)this.mIdToClassMap.get(Integer.valueOf(id));
   }
}
