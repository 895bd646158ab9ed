/*
 * Single callback, carrying no data, for a confirmed action.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ConfirmView extends BaseView {
    void onConfirm();
}
