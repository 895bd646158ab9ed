package app.device.mvp;

import app.base.BaseView;

/**
 * What the account presenter reports to its screen.
 */
public interface AccountView extends BaseView {
    void onLoadFailed(String message);
}
