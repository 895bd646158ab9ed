/*
 * Single callback, onCover, carrying no data, beside BaseView's.
 */
package app.device.mvp;

import app.base.BaseView;

public interface CoverView extends BaseView {
    void onCover();
}
