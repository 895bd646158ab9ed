/*
 * Timer callbacks: data that was set, a status code with a name, and an error message.
 */
package app.device.mvp;

import app.base.BaseView;

public interface TimerView extends BaseView {
    void onTimerSet(String data);

    void onTimerStatus(int code, String name);

    void onTimerError(String message);
}
