package app.device.mvp;

import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import app.base.BaseView;

/**
 * What the rain-delay presenter reports to its screen.
 */
public interface RainDelayView extends BaseView {
    void updateDuration(RainDelaySelectDialog.Duration option);
}
