/*
 * Two-way registry for the add-device flow hosted by SmartConfigActivity, covering seventeen
 * fragments with ids 100 to 116. The constructor writes every pair into a class-to-id map and an
 * id-to-class map. The two FirstFragmentFinder getters then only read: getIdByFragmentClass
 * resolves a class to its id, and getFragmentClassById does the reverse. Neither map is modified
 * after construction, so an id stays fixed for the life of the finder. Ids are local to this
 * finder; the same number names a different fragment in the other finders.
 */
package com.lorrotor.homgar.ui.activity;

import com.lorrotor.homgar.ui.fragment.addDevice.ChooseAllDeviceFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApWifiFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceScanCodeHintFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceConnectionChooseFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddWiredMainDeviceFragment;
import com.lorrotor.homgar.ui.fragment.ChildDeviceSelectFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addSubDevice.AddChildBleDeviceGuideFragment;
import com.lorrotor.homgar.ui.fragment.device.DisplacementDeviceFragment;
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

   /**
    * Class-to-id direction; consulted by getIdByFragmentClass.
    */
   private Map<Class<? extends QMUIFragment>, Integer> mClassToIdMap = new HashMap();
   /**
    * Id-to-class direction; it must stay the exact inverse of mClassToIdMap, or a round trip from
    * class to id to class would return a different fragment.
    */
   private Map<Integer, Class<? extends QMUIFragment>> mIdToClassMap = new HashMap();

   public SmartConfigActivity_FragmentFinder() {
      // Every class is put into both maps with the same id on consecutive lines. Adding a fragment
      // means picking an id not used in either map, currently 117 or higher.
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
      // Ids follow registration order, not flow order: AddMainDeviceStepFragment is 106 and
      // AddMainDeviceFragment is 107.
      this.mClassToIdMap.put(AddMainDeviceFragment.class, Integer.valueOf(107));
      this.mIdToClassMap.put(Integer.valueOf(107), AddMainDeviceFragment.class);
      this.mClassToIdMap.put(AddMainDeviceApFragment.class, Integer.valueOf(108));
      this.mIdToClassMap.put(Integer.valueOf(108), AddMainDeviceApFragment.class);
      this.mClassToIdMap.put(AddMainDeviceWifiFragment.class, Integer.valueOf(109));
      this.mIdToClassMap.put(Integer.valueOf(109), AddMainDeviceWifiFragment.class);
      this.mClassToIdMap.put(AddMainDeviceApWifiFragment.class, Integer.valueOf(110));
      this.mIdToClassMap.put(Integer.valueOf(110), AddMainDeviceApWifiFragment.class);
      this.mClassToIdMap.put(AddMainDeviceScanCodeHintFragment.class, Integer.valueOf(111));
      this.mIdToClassMap.put(Integer.valueOf(111), AddMainDeviceScanCodeHintFragment.class);
      this.mClassToIdMap.put(AddMainDeviceConnectionChooseFragment.class, Integer.valueOf(112));
      this.mIdToClassMap.put(Integer.valueOf(112), AddMainDeviceConnectionChooseFragment.class);
      this.mClassToIdMap.put(AddWiredMainDeviceFragment.class, Integer.valueOf(113));
      this.mIdToClassMap.put(Integer.valueOf(113), AddWiredMainDeviceFragment.class);
      // ChildDeviceSelectFragment comes from the general fragment package rather than addDevice,
      // yet it is registered like the rest.
      this.mClassToIdMap.put(ChildDeviceSelectFragment.class, Integer.valueOf(114));
      this.mIdToClassMap.put(Integer.valueOf(114), ChildDeviceSelectFragment.class);
      this.mClassToIdMap.put(AddChildBleDeviceGuideFragment.class, Integer.valueOf(115));
      this.mIdToClassMap.put(Integer.valueOf(115), AddChildBleDeviceGuideFragment.class);
      // This class is also registered in DeviceActivity_FragmentFinder, but under 126. An id read
      // from one finder must not be resolved through the other.
      this.mClassToIdMap.put(DisplacementDeviceFragment.class, Integer.valueOf(116));
      this.mIdToClassMap.put(Integer.valueOf(116), DisplacementDeviceFragment.class);
   }

   /**
    * A class that is not registered yields -1.
    */
   public int getIdByFragmentClass(Class<? extends QMUIFragment> fragmentClass) {
      // HashMap.get returns null for a class not in the map, which selects the -1 branch below.
      Integer id = (Integer)this.mClassToIdMap.get(fragmentClass);
      int result;
      // The null check comes before intValue, because unboxing a null Integer would throw
      // NullPointerException.
      if(id != null) {
         result = id.intValue();
      } else {
         // -1 lies below the lowest id, 100, so it cannot collide with a registered entry.
         result = -1;
      }

      return result;
   }

   /**
    * An id that is not registered yields null.
    */
   public Class<? extends QMUIFragment> getFragmentClassById(int id) {
      // For example, 112 yields AddMainDeviceConnectionChooseFragment and 117 yields null; the
      // cast only narrows the raw value type.
      return (Class)this.mIdToClassMap.get(Integer.valueOf(id));
   }
}
