package app.device.mvp;

import presenter.BaseView;

/**
 * View contract with callbacks for activation and for closing the screen.
 */
public interface ActivationView extends BaseView {
    void onActivate();

    void onClose();
}
