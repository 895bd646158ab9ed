package app.device.mvp;

import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import app.base.BaseView;

/**
 * Callbacks for starting a parameter update and for showing a rain delay option.
 * The presenters' handlers call these under several names; each forwards to one of the two the
 * screens implement: onRainDelaySelected (the rain delay a write carried, null when it was
 * turned off) and onRefresh (a write was saved).
 */
public interface ParamUpdateView extends BaseView {
    default void onUpdateStart() {
    }

    void onRainDelaySelected(RainDelaySelectDialog.Duration duration);

    void onRefresh();

    default void showRainDelay(RainDelaySelectDialog.Duration rainDelayOption) {
        onRainDelaySelected(rainDelayOption);
    }

    default void onUpdated(RainDelaySelectDialog.Duration duration) {
        onRainDelaySelected(duration);
    }

    default void onParamUpdated() {
        onRefresh();
    }

    default void onComplete() {
        onRefresh();
    }

    default void onActionDone() {
        onRefresh();
    }
}
