/*
 * View contract for showing an error message and triggering a retry.
 */
package app.device.mvp;

import app.base.BaseView;

public interface MessageView extends BaseView{
    void onRetry();
    void showError(String message);
}
