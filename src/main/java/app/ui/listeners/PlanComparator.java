/*
 * Sorts plan beans by time of day, turning hour and minute into minutes since midnight and
 * comparing those values. The mode given at construction decides which bean class the arguments
 * are cast to: modes 0 and 1 treat them as MultiZonePlanBean, and any other value as PlanBeanNew.
 */
package app.ui.listeners;

import app.ui.adapter.SimpleMultiPlanAdapter;

import com.lorrotor.homgar.bean.MultiZonePlanBean;
import com.lorrotor.homgar.bean.PlanBeanNew;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpPlanFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4.HTV113FRF_V4PlanSettingsFragment;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class PlanComparator implements Comparator {
   /**
    * Fixed at construction. If the beans passed in do not match the mode's class, compare fails
    * with ClassCastException.
    */
   public final int mode;

   // Orders plans by time of day; the mode selects the plan type being compared
   @Override
   public final int compare(Object first, Object second) {
      switch (this.mode) {
      case 0: {
         MultiZonePlanBean firstPlan = (MultiZonePlanBean)first;
         MultiZonePlanBean secondPlan = (MultiZonePlanBean)second;
         // Example: 7:30 becomes 7*60+30 = 450 and 6:45 becomes 405, so compare returns a positive
         // value and the 7:30 plan sorts after the 6:45 one.
         int firstHourMinutes = firstPlan.getHour() * 60;
         int firstMinutes = firstPlan.getMinute() + firstHourMinutes;
         int secondHourMinutes = secondPlan.getHour() * 60;
         return Intrinsics.compare(firstMinutes, secondPlan.getMinute() + secondHourMinutes);
      }
      case 1: {
         MultiZonePlanBean firstPlan = (MultiZonePlanBean)first;
         MultiZonePlanBean secondPlan = (MultiZonePlanBean)second;
         int firstHourMinutes = firstPlan.getHour() * 60;
         int firstMinutes = firstPlan.getMinute() + firstHourMinutes;
         int secondHourMinutes = secondPlan.getHour() * 60;
         return Intrinsics.compare(firstMinutes, secondPlan.getMinute() + secondHourMinutes);
      }
      // Any mode other than 0 or 1, including negative values, lands here.
      default: {
         PlanBeanNew firstPlan = (PlanBeanNew)first;
         PlanBeanNew secondPlan = (PlanBeanNew)second;
         int defaultIndex = HTV113FRF_V4PlanSettingsFragment.DEFAULT_INDEX;
         int firstHourMinutes = firstPlan.getHour() * 60;
         int firstMinutes = firstPlan.getMinute() + firstHourMinutes;
         int secondHourMinutes = secondPlan.getHour() * 60;
         // Plans set to the same hour and minute compare as 0.
         return Intrinsics.compare(firstMinutes, secondPlan.getMinute() + secondHourMinutes);
      }
      }
   }

   public PlanComparator(int mode) {
      this.mode = mode;
   }
}
