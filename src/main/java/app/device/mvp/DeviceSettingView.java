package app.device.mvp;

import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import app.base.BaseView;

/**
 * Callbacks for a device command that went through and for a rain delay that was set.
 */
public interface DeviceSettingView extends BaseView {
    void onDeviceOperated();

    void updateDuration(RainDelaySelectDialog.Duration duration);
}
