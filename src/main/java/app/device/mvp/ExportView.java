/*
 * Export progress callbacks: start, an error message, and current out of total.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ExportView extends BaseView {
    void onStart();

    void onError(String message);

    void showProgress(Integer current, Integer total);
}
