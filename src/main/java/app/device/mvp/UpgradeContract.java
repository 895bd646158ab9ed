package app.device.mvp;

import com.lorrotor.homgar.api.http.response.UpgradeResponse;

import app.base.BaseView;

/**
 * What the upgrade presenter reports to its screen.
 */
public interface UpgradeContract extends BaseView {
    void onLoadSuccess();

    void onPlanTypesLoaded(String planTypes);

    void onUpgrade(UpgradeResponse response);
}
