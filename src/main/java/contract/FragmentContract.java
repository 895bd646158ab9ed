package contract;

import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import app.base.BaseView;

/**
 * The port panel of a BLE controller. The two controller panels name the operate-time callback
 * differently; saveOperateTime hands on to saveLastOperateTime by default.
 */
public interface FragmentContract extends BaseView {
    /** An irrigation command was accepted: the panel notes when the port was last operated. */
    default void saveOperateTime() {
        saveLastOperateTime();
    }

    default void saveLastOperateTime() {
    }

    default void onRainDelaySelected(RainDelaySelectDialog.Duration duration) {
    }
}
