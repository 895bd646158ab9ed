/*
 * Screen callbacks for an activation and for closing, beside BaseView's.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ActivationView extends BaseView {
    void onActivate();

    void onClose();
}
