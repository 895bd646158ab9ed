/*
 * Two-way registry between the QMUI fragment classes DeviceActivity hosts and integer ids, serving
 * the two lookups of QMUI's FirstFragmentFinder. The constructor fills a class-to-id map and an
 * id-to-class map with the same thirty pairs, so each lookup is a single HashMap get. After
 * construction neither map is written again: both getters only read. An unknown class yields -1
 * and an unknown id yields null, so callers must handle both sentinels.
 */
package com.lorrotor.homgar.ui.activity;

import com.lorrotor.homgar.ui.fragment.device.HCC018FRF.HCC018FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS003FRF.HCS003FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS005FRF.SensorFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS012ARF.HCS012ARFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS0528ARF.HCS0528ARFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS0530THO.HCS0530THOFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X.HCS666FRF_XFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRF_PFragment;
import com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3.HIS019WRF_V3Fragment;
import com.lorrotor.homgar.ui.fragment.device.HTP115FRF.HTP115FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.TiCoreControllerFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV103FRF.ControllerFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4.HTV113FRF_V4Fragment;
import com.lorrotor.homgar.ui.fragment.device.HWG004WRF.HWG004WRFFragment;
import com.lorrotor.homgar.ui.fragment.GatewayFragment;
import com.lorrotor.homgar.ui.fragment.HWS388WRFFragment;
import com.lorrotor.homgar.ui.fragment.VD201Fragment;
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerFirmwareFragment;
import com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2.HWS019WRF_V2Fragment;
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRF_V7Fragment;
import com.lorrotor.homgar.ui.fragment.device.TimerFragment;
import com.lorrotor.homgar.ui.fragment.device.DeviceEventFragment;
import com.lorrotor.homgar.ui.fragment.device.Plan801CalendarFragment;
import com.lorrotor.homgar.ui.fragment.device.DisplacementDeviceFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerPortPlanFragment;
import com.lorrotor.homgar.ui.fragment.device.AlarmListFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import java.util.HashMap;
import java.util.Map;
import com.qmuiteam.qmui.arch.first.FirstFragmentFinder;

public class DeviceActivity_FragmentFinder implements FirstFragmentFinder {

   /**
    * Read only by getIdByFragmentClass; keys are class objects, so lookup is by class identity,
    * and a subclass of a registered fragment is not found.
    */
   private Map<Class<? extends QMUIFragment>, Integer> mClassToIdMap = new HashMap();
   /**
    * Inverse of mClassToIdMap: for every entry, looking the class up in the other map must give
    * back the same id.
    */
   private Map<Integer, Class<? extends QMUIFragment>> mIdToClassMap = new HashMap();

   /**
    * Ids run from 100 to 129 in registration order. A new fragment needs an unused id in both
    * maps. Reusing an id overwrites the earlier class in mIdToClassMap while the old class still
    * maps to that id in mClassToIdMap. Ids are local to each finder: 100 means GatewayFragment
    * here but CreateHomeFragment in MainActivity_FragmentFinder.
    */
   public DeviceActivity_FragmentFinder() {
      // Each registration writes both maps on adjacent lines. Adding a class to one map only would
      // make lookups fail in the other direction.
      this.mClassToIdMap.put(GatewayFragment.class, Integer.valueOf(100));
      this.mIdToClassMap.put(Integer.valueOf(100), GatewayFragment.class);
      this.mClassToIdMap.put(HWS388WRF_V7Fragment.class, Integer.valueOf(101));
      this.mIdToClassMap.put(Integer.valueOf(101), HWS388WRF_V7Fragment.class);
      this.mClassToIdMap.put(HWS019WRF_V2Fragment.class, Integer.valueOf(102));
      this.mIdToClassMap.put(Integer.valueOf(102), HWS019WRF_V2Fragment.class);
      this.mClassToIdMap.put(HWG004WRFFragment.class, Integer.valueOf(103));
      this.mIdToClassMap.put(Integer.valueOf(103), HWG004WRFFragment.class);
      this.mClassToIdMap.put(ControllerFragment.class, Integer.valueOf(104));
      this.mIdToClassMap.put(Integer.valueOf(104), ControllerFragment.class);
      // SensorFragment takes id 105 here, so getFragmentClassById(105) returns SensorFragment and
      // getIdByFragmentClass(SensorFragment.class) returns 105.
      this.mClassToIdMap.put(SensorFragment.class, Integer.valueOf(105));
      this.mIdToClassMap.put(Integer.valueOf(105), SensorFragment.class);
      this.mClassToIdMap.put(HCC018FRFFragment.class, Integer.valueOf(106));
      this.mIdToClassMap.put(Integer.valueOf(106), HCC018FRFFragment.class);
      this.mClassToIdMap.put(HCS003FRFFragment.class, Integer.valueOf(107));
      this.mIdToClassMap.put(Integer.valueOf(107), HCS003FRFFragment.class);
      this.mClassToIdMap.put(HCS999FRFFragment.class, Integer.valueOf(108));
      this.mIdToClassMap.put(Integer.valueOf(108), HCS999FRFFragment.class);
      this.mClassToIdMap.put(HCS999FRF_PFragment.class, Integer.valueOf(109));
      this.mIdToClassMap.put(Integer.valueOf(109), HCS999FRF_PFragment.class);
      this.mClassToIdMap.put(HCS0528ARFFragment.class, Integer.valueOf(110));
      this.mIdToClassMap.put(Integer.valueOf(110), HCS0528ARFFragment.class);
      this.mClassToIdMap.put(HCS008FRFFragment.class, Integer.valueOf(111));
      this.mIdToClassMap.put(Integer.valueOf(111), HCS008FRFFragment.class);
      this.mClassToIdMap.put(HCS666FRF_XFragment.class, Integer.valueOf(112));
      this.mIdToClassMap.put(Integer.valueOf(112), HCS666FRF_XFragment.class);
      this.mClassToIdMap.put(HCS012ARFFragment.class, Integer.valueOf(113));
      this.mIdToClassMap.put(Integer.valueOf(113), HCS012ARFFragment.class);
      // Shared screens such as TimerFragment sit between device-specific ones; ids follow
      // insertion order, not any grouping by kind.
      this.mClassToIdMap.put(TimerFragment.class, Integer.valueOf(114));
      this.mIdToClassMap.put(Integer.valueOf(114), TimerFragment.class);
      this.mClassToIdMap.put(SecondSensorFragment.class, Integer.valueOf(115));
      this.mIdToClassMap.put(Integer.valueOf(115), SecondSensorFragment.class);
      this.mClassToIdMap.put(TiCoreControllerFragment.class, Integer.valueOf(116));
      this.mIdToClassMap.put(Integer.valueOf(116), TiCoreControllerFragment.class);
      this.mClassToIdMap.put(HCS0530THOFragment.class, Integer.valueOf(117));
      this.mIdToClassMap.put(Integer.valueOf(117), HCS0530THOFragment.class);
      this.mClassToIdMap.put(HTV113FRF_V4Fragment.class, Integer.valueOf(118));
      this.mIdToClassMap.put(Integer.valueOf(118), HTV113FRF_V4Fragment.class);
      this.mClassToIdMap.put(HIS019WRF_V3Fragment.class, Integer.valueOf(119));
      this.mIdToClassMap.put(Integer.valueOf(119), HIS019WRF_V3Fragment.class);
      this.mClassToIdMap.put(BleControllerFirmwareFragment.class, Integer.valueOf(120));
      this.mIdToClassMap.put(Integer.valueOf(120), BleControllerFirmwareFragment.class);
      // HWS388WRFFragment (121) and HWS388WRF_V7Fragment (101) are separate classes, so each needs
      // its own id.
      this.mClassToIdMap.put(HWS388WRFFragment.class, Integer.valueOf(121));
      this.mIdToClassMap.put(Integer.valueOf(121), HWS388WRFFragment.class);
      this.mClassToIdMap.put(VD201Fragment.class, Integer.valueOf(122));
      this.mIdToClassMap.put(Integer.valueOf(122), VD201Fragment.class);
      this.mClassToIdMap.put(HTP115FRFFragment.class, Integer.valueOf(123));
      this.mIdToClassMap.put(Integer.valueOf(123), HTP115FRFFragment.class);
      this.mClassToIdMap.put(DeviceEventFragment.class, Integer.valueOf(124));
      this.mIdToClassMap.put(Integer.valueOf(124), DeviceEventFragment.class);
      this.mClassToIdMap.put(Plan801CalendarFragment.class, Integer.valueOf(125));
      this.mIdToClassMap.put(Integer.valueOf(125), Plan801CalendarFragment.class);
      // DisplacementDeviceFragment also appears in SmartConfigActivity_FragmentFinder under id
      // 116. Each finder answers only from its own maps, so the two ids never clash.
      this.mClassToIdMap.put(DisplacementDeviceFragment.class, Integer.valueOf(126));
      this.mIdToClassMap.put(Integer.valueOf(126), DisplacementDeviceFragment.class);
      this.mClassToIdMap.put(BleControllerPortPlanFragment.class, Integer.valueOf(127));
      this.mIdToClassMap.put(Integer.valueOf(127), BleControllerPortPlanFragment.class);
      this.mClassToIdMap.put(AlarmListFragment.class, Integer.valueOf(128));
      this.mIdToClassMap.put(Integer.valueOf(128), AlarmListFragment.class);
      // This is the last entry; the next free id is 130.
      this.mClassToIdMap.put(BleControllerFragment.class, Integer.valueOf(129));
      this.mIdToClassMap.put(Integer.valueOf(129), BleControllerFragment.class);
   }

   public int getIdByFragmentClass(Class<? extends QMUIFragment> fragmentClass) {
      // HashMap.get returns null for a class never registered, and for a null argument, so both
      // fall through to -1.
      Integer id = (Integer)this.mClassToIdMap.get(fragmentClass);
      int result;
      // Unboxing is done only after the null check; calling intValue on a missing entry would
      // throw NullPointerException.
      if(id != null) {
         result = id.intValue();
      } else {
         // -1 is outside the 100 to 129 range, so it cannot be mistaken for a registered id.
         result = -1;
      }

      return result;
   }

   public Class<? extends QMUIFragment> getFragmentClassById(int id) {
      // For example, 105 yields SensorFragment, while 99 or 130 yields null. The cast only narrows
      // the raw map value to the declared return type.
      return (Class)this.mIdToClassMap.get(Integer.valueOf(id));
   }
}
