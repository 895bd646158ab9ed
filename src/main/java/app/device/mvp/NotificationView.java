/*
 * Single callback, onNotify, carrying no data, beyond what BaseView declares.
 */
package app.device.mvp;

import app.base.BaseView;

public interface NotificationView extends BaseView {
    void onNotify();
}
