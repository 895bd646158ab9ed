/*
 * Orders timers. Two timers with the same repeat mode, or with nonzero repeat modes on both, sort
 * by minutes since midnight. Otherwise the timer with the smaller repeat mode comes first.
 */
package app.ui.listeners;

import com.lorrotor.homgar.bean.TimerBean;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpPlanFragment;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class TimerComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      TimerBean firstTimer = (TimerBean)first;
      TimerBean secondTimer = (TimerBean)second;
      int firstMode = firstTimer.getRepeatMode();
      // Same repeat mode, or both repeating: order by time of day; otherwise by repeat mode
      if (firstMode == secondTimer.getRepeatMode() || firstTimer.getRepeatMode() != 0 && secondTimer.getRepeatMode() != 0) {
         // Example: 8:05 gives 485 and 21:00 gives 1260, so the 8:05 timer sorts first.
         int firstMinutes = firstTimer.getHour() * 60 + firstTimer.getMinute();
         int secondHour = secondTimer.getHour();
         int secondMinute = secondTimer.getMinute();
         return Intrinsics.compare(firstMinutes, secondHour * 60 + secondMinute);
      } else {
         // Reached only when exactly one timer has mode 0. For example, a mode 0 timer and a mode
         // 2 timer compare by mode, so the mode 0 timer comes first whatever their times.
         firstMode = firstTimer.getRepeatMode();
         int secondMode = secondTimer.getRepeatMode();
         return Intrinsics.compare(firstMode, secondMode);
      }
   }
}
