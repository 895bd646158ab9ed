package app.device.mvp;

import app.base.BaseView;

/**
 * What the user client presenter reports to its screen after an unbind.
 */
public interface UserView extends BaseView {
    void onUnbindSuccess();
}
