package app.device.mvp;

import presenter.BaseView;

/**
 * View contract with one save callback that carries no data.
 */
public interface WarningSettingsView extends BaseView {
    void onSave();
}
