package com.lorrotor.homgar.ui.activity;

import com.lorrotor.homgar.ui.fragment.addDevice.ChooseAllDeviceFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import java.util.HashMap;
import java.util.Map;
import com.qmuiteam.qmui.arch.first.FirstFragmentFinder;

/**
 * Class-to-id registry for SmartConfigActivity, holding a single fragment under id 100.
 */
public class SmartConfigActivity_FragmentFinder implements FirstFragmentFinder {

   private Map<Class<? extends QMUIFragment>, Integer> mClassToIdMap = new HashMap();
   private Map<Integer, Class<? extends QMUIFragment>> mIdToClassMap = new HashMap();

   public SmartConfigActivity_FragmentFinder() {
      this.mClassToIdMap.put(ChooseAllDeviceFragment.class, Integer.valueOf(100));
      this.mIdToClassMap.put(Integer.valueOf(100), ChooseAllDeviceFragment.class);
   }

   /**
    * Every class other than ChooseAllDeviceFragment yields -1.
    */
   public int getIdByFragmentClass(Class<? extends QMUIFragment> fragmentClass) {
      Integer id = (Integer)this.mClassToIdMap.get(fragmentClass);
      int result;
      if(id != null) {
         result = id.intValue();
      } else {
         result = -1;
      }

      return result;
   }

   /**
    * Every id other than 100 yields null.
    */
   public Class<? extends QMUIFragment> getFragmentClassById(int id) {
      return (Class)this.mIdToClassMap.get(Integer.valueOf(id));
   }
}
