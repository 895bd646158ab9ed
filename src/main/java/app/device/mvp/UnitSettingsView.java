/*
 * Single callback telling the screen that a unit setting changed.
 */
package app.device.mvp;

import app.base.BaseView;

public interface UnitSettingsView extends BaseView {
    void onUnitChanged();
}
