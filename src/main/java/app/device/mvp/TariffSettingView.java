package app.device.mvp;

import app.base.BaseView;

/**
 * View contract with one callback for a tariff that has been saved.
 */
public interface TariffSettingView extends BaseView {

    void onTariffSaved();
}
