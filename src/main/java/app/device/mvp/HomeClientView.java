package app.device.mvp;

import app.base.BaseView;

/**
 * What HomeClientPresenter reports to its screen.
 */
public interface HomeClientView extends BaseView {
    void onUpdateSuccess();
}
