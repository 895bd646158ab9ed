package com.lorrotor.homgar.ui.activity;

import com.lorrotor.homgar.ui.fragment.addDevice.ChooseAllDeviceFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddDeviceInputCodeFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceStepFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubBleDeviceStepFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddSubDeviceStepFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseMainDeviceFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import java.util.HashMap;
import java.util.Map;
import com.qmuiteam.qmui.arch.first.FirstFragmentFinder;

/**
 * Class-to-id registry for the fragments that SmartConfigActivity opens, ids from 100.
 */
public class SmartConfigActivity_FragmentFinder implements FirstFragmentFinder {

   private Map<Class<? extends QMUIFragment>, Integer> mClassToIdMap = new HashMap();
   private Map<Integer, Class<? extends QMUIFragment>> mIdToClassMap = new HashMap();

   public SmartConfigActivity_FragmentFinder() {
      this.mClassToIdMap.put(ChooseAllDeviceFragment.class, Integer.valueOf(100));
      this.mIdToClassMap.put(Integer.valueOf(100), ChooseAllDeviceFragment.class);
      this.mClassToIdMap.put(AddSubDeviceStepFragment.class, Integer.valueOf(101));
      this.mIdToClassMap.put(Integer.valueOf(101), AddSubDeviceStepFragment.class);
      this.mClassToIdMap.put(AddSubBleDeviceStepFragment.class, Integer.valueOf(102));
      this.mIdToClassMap.put(Integer.valueOf(102), AddSubBleDeviceStepFragment.class);
      this.mClassToIdMap.put(ChooseMainDeviceFragment.class, Integer.valueOf(103));
      this.mIdToClassMap.put(Integer.valueOf(103), ChooseMainDeviceFragment.class);
      this.mClassToIdMap.put(ChooseRealDeviceFragment.class, Integer.valueOf(104));
      this.mIdToClassMap.put(Integer.valueOf(104), ChooseRealDeviceFragment.class);
      this.mClassToIdMap.put(AddDeviceInputCodeFragment.class, Integer.valueOf(105));
      this.mIdToClassMap.put(Integer.valueOf(105), AddDeviceInputCodeFragment.class);
      this.mClassToIdMap.put(AddMainDeviceStepFragment.class, Integer.valueOf(106));
      this.mIdToClassMap.put(Integer.valueOf(106), AddMainDeviceStepFragment.class);
   }

   /**
    * A class that is not registered yields -1.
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
    * An id that is not registered yields null.
    */
   public Class<? extends QMUIFragment> getFragmentClassById(int id) {
      return (Class)this.mIdToClassMap.get(Integer.valueOf(id));
   }
}
