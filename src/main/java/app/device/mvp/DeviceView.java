package app.device.mvp;

import app.base.BaseView;

/**
 * Device callbacks for a timeout in ms, error text, load and start.
 */
public interface DeviceView extends BaseView {
    default void onTimeout(long ms) {
    }

    void showError(String message);

    default void onLoad() {
    }

    void onStart();

    /** A command was accepted: the panel notes when the device was last operated. */
    default void saveOperateTime() {
    }

    /** The home's panel order (infoParam) was stored. */
    default void onInfoParamUpdated() {
    }

    /** The realtime status subscription runs until expire (ms); panels that poll it take note. */
    default void updateExpire(long expire) {
    }

    /** A fresh realtime status was stored: panels that show it redraw. */
    default void updateView() {
    }

    /** A request ended (also when it failed): the loading indicator goes. */
    default void onRequestFinished() {
        hideLoading();
    }
}
