package app.device.mvp;

import app.base.BaseView;

/**
 * What a presenter reports to its screen when a request fails.
 */
public interface ErrorView extends BaseView {

    void showRetry();
}
