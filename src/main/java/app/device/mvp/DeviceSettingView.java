package app.device.mvp;

import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import app.base.BaseView;

/**
 * Callbacks for a reset and for showing a rain delay option.
 */
public interface DeviceSettingView extends BaseView {
    void onReset();

    void showRainDelay(RainDelaySelectDialog.RainDelayOption rainDelayOption);
}
