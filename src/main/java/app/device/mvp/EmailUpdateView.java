package app.device.mvp;

import app.base.BaseView;

/**
 * What the e-mail presenter reports to its screen.
 */
public interface EmailUpdateView extends BaseView {
    void onEmailUpdated();
}
