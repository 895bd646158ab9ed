/*
 * Single callback, onDetail, carrying no data, beyond what BaseView declares.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ReportDetailView extends BaseView {
    void onDetail();
}
