package app.device.mvp;

import app.base.BaseView;

/**
 * Status callbacks: the status was refreshed, and the status expiry time in ms given as a long.
 */
public interface StatusListener extends BaseView {
    void onStatusUpdated();

    void onStatusTime(long ms);
}
