package app.device.mvp;

import app.base.BaseView;

/**
 * What the time-zone presenters report to their screen.
 */
public interface TimezoneView extends BaseView {
    void onTimezoneUpdated();
}
