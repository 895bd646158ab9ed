package app.device.mvp;

import app.text.ToastUtil;

/**
 * The callbacks of a gateway's settings screen (HWG007FRF) for GatewaySettingsPresenter and the
 * screen's request steps. The screen's requests cast it to LoadingView; the LoadingView calls the
 * screen has no own use for hand on to its BaseView ones.
 */
public interface GatewaySettingsView extends LoadingView {
    /** The gateway was deleted: the device's whole activity closes. */
    void finishActivity();

    /** The gateway was renamed to name. */
    void onNameChanged(String name);

    /** A signal strength report was asked for (or the ask failed): the next one waits its turn. */
    void markRssiOperateTime();

    /** The gateway took the manual time setting. */
    void onManualTimingSuccess();

    /** The answer to a firmware update request: its status and, while it runs, its progress. */
    void onUpgradeStatus(Integer status, Integer progress);

    /** The newer firmware version on offer, or "" when the gateway's is the newest. */
    void onNewFirmware(String ver);

    /** The gateway now listens on channel reciCh. */
    void setReciCh(int reciCh);

    /** The cached gateway mid changed. */
    void onDeviceUpdated(String mid);

    @Override
    default void showLoading(String message) {
        showLoading();
    }

    @Override
    default void showCode(int code) {
        showError(String.valueOf(code));
    }

    @Override
    default void showProgress(Integer current, Integer total) {
        showLoading(current + "/" + total);
    }

    @Override
    default void showToast(String message) {
        ToastUtil.showShortToast(message);
    }

    @Override
    default void onFinish() {
        finishActivity();
    }

    @Override
    default void onSuccess() {
        hideLoading();
    }

    @Override
    default void showName(String name) {
        onNameChanged(name);
    }

    @Override
    default void onRecichSet(int reciCh) {
        setReciCh(reciCh);
    }

    @Override
    default void onSoftUpdateResult(Integer status, Integer progress) {
        onUpgradeStatus(status, progress);
    }

    /** A parameter of the gateway was stored in the cache: the screen shows the gateway afresh. */
    @Override
    default void showParamSaved(String param) {
        onDeviceUpdated("");
    }
}
