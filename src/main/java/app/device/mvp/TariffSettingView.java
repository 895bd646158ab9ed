package app.device.mvp;

import presenter.BaseView;

/**
 * View contract with one callback for a tariff that has been saved.
 */
public interface TariffSettingView extends BaseView {

    void onTariffSaved();
}
