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
 * logout. Also covers load, retry, error, empty and refresh states. The home tab and the
 * smart-plus home screen name these callbacks differently: the names the presenter and its result
 * handlers call hand on to the home tab's, and those to the smart-plus screen's; each screen
 * answers the ones it uses.
 */
public interface HomeView extends BaseView {
    /** A sub device's param was saved (BleMistModeSettingsFragment leaves then). */
    default void onDeviceUpdated() {
    }

    default void onRetry() {
        reloadHome();
    }

    default void onHide() {
    }

    default void onEmpty() {
    }

    default void showDevices(ArrayList<MainDevice> mainDevices) {
        onMainDevicesLoaded(mainDevices);
    }

    default void onLoading() {
        onRequestStart();
    }

    default void onDone() {
        onRequestEnd();
    }

    default void onLogout() {
    }

    default void onAgreement(AgreementUpdate agreementUpdate) {
        onAgreementUpdate(agreementUpdate);
    }

    /** The accepted agreement version was saved on the server; the screens do nothing more. */
    default void onAgreementUpdated() {
    }

    default void showWeather(QueryWeatherInfo weatherInfo) {
        showWeatherInfo(weatherInfo);
    }

    default void showInvites(ArrayList<InviteHomeBean> inviteHomes) {
        onInviteHomesLoaded(inviteHomes);
    }

    default void showFeedback(ArrayList<UnreadFeedbackBean> unreadFeedbackList) {
        onUnreadFeedbackLoaded(unreadFeedbackList);
    }

    default void showMenu() {
    }

    default void onRefresh() {
        reloadDevices();
    }

    /** The status of every device was read again. */
    default void onStatusUpdateComplete() {
        onDevicesSynced();
    }

    // The home tab's callbacks.

    default void onHomeSynced() {
    }

    default void onRequestStart() {
        onNoOpStart();
    }

    default void onRequestEnd() {
        onRefreshDone();
    }

    default void onDevicesSynced() {
    }

    default void reloadDevices() {
        requestMainDeviceStatus();
    }

    default void onSmartScenesChanged() {
    }

    default void reloadHome() {
        onHomeReload();
    }

    default void onAgreementUpdate(AgreementUpdate update) {
        showAgreementUpdate(update);
    }

    default void onMainDevicesLoaded(ArrayList<MainDevice> list) {
    }

    default void onMainDevicesFailed() {
        onLoadFailed();
    }

    default void onHomeLoaded() {
    }

    default void onInviteHomesLoaded(ArrayList<InviteHomeBean> list) {
    }

    default void onUnreadFeedbackLoaded(ArrayList<UnreadFeedbackBean> list) {
    }

    default void onWeatherFailed(String hint) {
        onHintMsg(hint);
    }

    default void onHomesLoadFailed() {
        onLoadEmpty();
    }

    default void showWeatherInfo(QueryWeatherInfo info) {
        onWeatherInfo(info);
    }

    default void onLogNotice() {
    }

    // The smart-plus home screen's callbacks.

    default void onInviteHomesLoadedNoOp() {
    }

    default void onPageShown() {
    }

    default void onRefreshDone() {
    }

    default void onNoOpStart() {
    }

    default void onLoadNone() {
    }

    default void onLoadFailed() {
    }

    default void onHomeReload() {
    }

    default void requestMainDeviceStatus() {
    }

    default void onLoadEmpty() {
        onLoadNone();
    }

    default void onWeatherInfo(QueryWeatherInfo queryWeatherInfo) {
    }

    default void onDataCleared() {
    }

    default void onHintMsg(String hint) {
    }

    default void onRoomsChanged() {
    }

    default void showAgreementUpdate(AgreementUpdate update) {
    }
}
