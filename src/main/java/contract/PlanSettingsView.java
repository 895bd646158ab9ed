package contract;

import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import app.base.BaseView;

/**
 * The plan editor of a controller port.
 */
public interface PlanSettingsView extends BaseView {
    /** The plans were stored on the device. */
    void onPlanSaved();

    default void onRainDelaySelected(RainDelaySelectDialog.Duration duration) {
    }
}
