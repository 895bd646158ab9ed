/*
 * Single callback, onPolicy, carrying no data, beyond what BaseView declares.
 */
package app.device.mvp;

import app.base.BaseView;

public interface PolicyView extends BaseView {
    void onPolicy();
}
