/*
 * Main screen callbacks: an upgrade prompt, an agreement update, a maintenance notice, the
 * language and home lists, and the current home or an empty state. It also covers loading, error
 * and numeric code states, and data-free signals for start, load, query, ready, done and stop.
 * Unlike LoadingView's form, showLoading here takes no message.
 */
package app.device.mvp;

import com.lorrotor.homgar.api.http.response.MaintenanceResponse;
import com.lorrotor.homgar.api.http.response.UpgradeResponse;
import com.lorrotor.homgar.bean.AgreementUpdate;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.LanguageBean;

import java.util.ArrayList;

import org.json.JSONException;

import app.base.BaseView;

public interface MainView extends BaseView {
    void onStart();

    void showUpgrade(UpgradeResponse upgradeResponse);

    void showAgreement(AgreementUpdate agreementUpdate);

    void showMaintenance(MaintenanceResponse maintenanceResponse);

    void onDone();

    void onQuery();

    void onLoad();

    void showLanguages(ArrayList<LanguageBean> languages);

    void showHomes(ArrayList<Home> homes);

    void showHome(Home home);

    void showEmpty();

    void onReady();

    void onStop();

    void showError(String message);

    void showLoading();

    void showCode(int code);
}
