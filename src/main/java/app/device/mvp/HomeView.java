package app.device.mvp;

import com.lorrotor.homgar.bean.AgreementUpdate;
import com.lorrotor.homgar.bean.InviteHomeBean;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.QueryWeatherInfo;
import com.lorrotor.homgar.bean.UnreadFeedbackBean;

import java.util.ArrayList;

import app.base.BaseView;

/**
 * Home screen contract covering devices, weather, invites, feedback, agreement updates, menu and
 * logout. Also covers load, retry, error, empty and refresh states.
 */
public interface HomeView extends BaseView {
    void onRetry();

    void showError(String message);

    void onHide();

    void onEmpty();

    void showDevices(ArrayList<MainDevice> mainDevices);

    void onLoading();

    void onDone();

    void onLogout();

    void onAgreement(AgreementUpdate agreementUpdate);

    void showWeather(QueryWeatherInfo weatherInfo);

    void showInvites(ArrayList<InviteHomeBean> inviteHomes);

    void showFeedback(ArrayList<UnreadFeedbackBean> unreadFeedbackList);

    void showMenu();

    void onRefresh();
}
