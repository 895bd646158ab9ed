package app.device.mvp;

import presenter.BaseView;

/**
 * Device callbacks for a timeout in ms, error text, load and start.
 */
public interface DeviceView extends BaseView {
    void onTimeout(long ms);

    void showError(String message);

    void onLoad();

    void onStart();
}
