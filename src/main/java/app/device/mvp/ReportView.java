/*
 * Single callback, onReport, carrying no data, beyond what BaseView declares.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ReportView extends BaseView {
    void onReport();
}
