package app.device;

import app.device.mvp.RainDelayView;
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * No-argument callback that RainDelayOrRoomNameConsumer (kind 0) passes to startBleSync. It shows the
 * chosen rain-delay duration only if the view is still attached.
 */
public final class SelectDialogAction extends Lambda implements Function0 {
   public final BlePlanPresenter owner;
   public final RainDelaySelectDialog.Duration listener;

   @Override
   public final Object invoke() {
      RainDelayView rainDelayView = (RainDelayView)this.owner.view;
      if (rainDelayView != null) {
         rainDelayView.updateDuration(this.listener);
      }

      return Unit.INSTANCE;
   }

   public SelectDialogAction(BlePlanPresenter owner, RainDelaySelectDialog.Duration listener) {
      super(0);
      this.owner = owner;
      this.listener = listener;
   }
}
