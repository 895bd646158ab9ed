package app.device.mvp;

import app.base.BaseView;

/**
 * View contract with one callback for a tariff that has been saved.
 */
public interface TariffSettingView extends BaseView {

    /** Screens without a reaction to the save do nothing. */
    default void onTariffSaved() {
    }

    /** What UpdateDispatcher calls once the tariff is saved. */
    default void onParamSaved() {
        onTariffSaved();
    }
}
