/*
 * Two-way class/id registry for RetrieveActivity's two fragments: CountryListFragment is 100 and
 * RetrieveFragment is 101. Lookups return -1 for an unregistered class and null for an
 * unregistered id; the maps are filled once in the constructor.
 */
package com.lorrotor.homgar.ui.activity;

import com.lorrotor.homgar.ui.fragment.login.CountryListFragment;
import com.lorrotor.homgar.ui.fragment.login.RetrieveFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import java.util.HashMap;
import java.util.Map;
import com.qmuiteam.qmui.arch.first.FirstFragmentFinder;

public class RetrieveActivity_FragmentFinder implements FirstFragmentFinder {

   private Map<Class<? extends QMUIFragment>, Integer> mClassToIdMap = new HashMap();
   private Map<Integer, Class<? extends QMUIFragment>> mIdToClassMap = new HashMap();

   public RetrieveActivity_FragmentFinder() {
      this.mClassToIdMap.put(CountryListFragment.class, Integer.valueOf(100));
      this.mIdToClassMap.put(Integer.valueOf(100), CountryListFragment.class);
      this.mClassToIdMap.put(RetrieveFragment.class, Integer.valueOf(101));
      this.mIdToClassMap.put(Integer.valueOf(101), RetrieveFragment.class);
   }

   public int getIdByFragmentClass(Class<? extends QMUIFragment> fragmentClass) {
      // Unboxing happens only when the entry exists, so a missing class cannot throw here.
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
      // For example, 101 returns RetrieveFragment and 102 returns null.
      return (Class)this.mIdToClassMap.get(Integer.valueOf(id));
   }
}
