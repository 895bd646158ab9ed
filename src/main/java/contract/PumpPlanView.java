package contract;

import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import app.base.BaseView;

/**
 * The plans of a pump port.
 */
public interface PumpPlanView extends BaseView {
    /** The plans were stored; the list shows them again. */
    void onDataChanged();

    /** The rain delay was stored (null: turned off). */
    void onRainDelaySelected(RainDelaySelectDialog.Duration duration);

    /** A request failed with this message. */
    default void onRequestError(String errorMsg) {
        showError(errorMsg);
    }
}
