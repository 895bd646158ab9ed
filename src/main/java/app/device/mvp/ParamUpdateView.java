package app.device.mvp;

import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import app.base.BaseView;

/**
 * Callbacks for starting a parameter update and for showing a rain delay option.
 */
public interface ParamUpdateView extends BaseView {
    void onUpdateStart();

    void showRainDelay(RainDelaySelectDialog.RainDelayOption rainDelayOption);
}
