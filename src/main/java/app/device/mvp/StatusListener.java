package app.device.mvp;

import app.base.BaseView;

/**
 * Status callbacks: a start signal, and a time in ms given as a long.
 */
public interface StatusListener extends BaseView {
    void onStatusStart();

    void onStatusTime(long ms);
}
