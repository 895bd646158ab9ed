package app.device.mvp;

import presenter.BaseView;

/**
 * Single callback for a unit change; it carries no data.
 */
public interface UnitSettingsView extends BaseView {
    void onUnitChanged();
}
