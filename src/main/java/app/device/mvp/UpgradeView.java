/*
 * Hands the screen an UpgradeResponse to act on.
 */
package app.device.mvp;

import com.lorrotor.homgar.api.http.response.UpgradeResponse;

import app.base.BaseView;

public interface UpgradeView extends BaseView {
    void onUpgrade(UpgradeResponse upgradeResponse);
}
