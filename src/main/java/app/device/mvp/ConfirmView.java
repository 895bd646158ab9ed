package app.device.mvp;

import presenter.BaseView;

/**
 * Single confirm callback that takes no arguments.
 */
public interface ConfirmView extends BaseView {
    void onConfirm();
}
