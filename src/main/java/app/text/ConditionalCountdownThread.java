/*
 * Runs a countdown on its own thread that checks an optional stop condition before each sleep,
 * then calls onFinish on that same thread once the time is used up. Either interrupt() or the
 * condition returning true stops it, and both set the volatile cancelled flag that run() polls.
 */
package app.text;

import android.os.SystemClock;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Counts down in fixed steps and runs the finish callback unless interrupted or the stop condition is met.
public final class ConditionalCountdownThread extends Thread {
   public final long totalMillis;
   public final long intervalMillis;
   public long remainingMillis;
   public volatile boolean cancelled;
   public final Function0<Boolean> stopCondition;
   public final Function0<Unit> onFinish;

   public ConditionalCountdownThread(long totalMillis, long intervalMillis, Function0<Boolean> stopCondition, Function0<Unit> onFinish) {
      this.totalMillis = totalMillis;
      this.intervalMillis = intervalMillis;
      this.stopCondition = stopCondition;
      this.onFinish = onFinish;
      this.remainingMillis = totalMillis;
   }

   @Override
   public final void interrupt() {
      super.interrupt();
      // The flag is needed because SystemClock.sleep defers interrupts, so the loop only notices
      // cancellation at its next check.
      this.cancelled = true;
   }

   @Override
   public final void run() {
      boolean shouldStop;
      while(true) {
         long remaining = this.remainingMillis;
         shouldStop = false;
         if(remaining <= 0L) {
            break;
         }

         if(this.cancelled) {
            return;
         }

         Function0<Boolean> condition = this.stopCondition;
         if(condition != null && condition.invoke().booleanValue()) {
            shouldStop = true;
         }

         if(shouldStop) {
            this.cancelled = true;
            return;
         }

         SystemClock.sleep(this.intervalMillis);
         // With total 1000 and interval 300, it sleeps at 1000, 700, 400 and 100 and ends at -200,
         // so the wait can exceed the total by up to one interval.
         this.remainingMillis -= this.intervalMillis;
      }

      // An interrupt during the last sleep sets cancelled without ending the loop, so onFinish is
      // skipped.
      if(!this.cancelled) {
         this.onFinish.invoke();
      }

   }
}
