package app.device.mvp;

import presenter.BaseView;

/**
 * View contract with a single report callback that carries no data.
 */
public interface ReportView extends BaseView {
    void onReport();
}
