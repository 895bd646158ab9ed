/*
 * Handles errors for AppSettingsPresenter in one of two ways, chosen by type. Type 0 logs the
 * failure, then reinitializes the global model and subscribes to that work on the view's
 * lifecycle. HomeListConsumer and DeviceListCallback, both with kind 1, take the result. Any other
 * type just tells the view that the request failed.
 */
package app.device;

import app.device.mvp.AppSettingsView;
import app.dispatch2.EventMsgFactory;
import app.text.Logger;
import com.lorrotor.homgar.api.http.RxScheduler;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.utils.GlobalModelUtils;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Observable;
import com.uber.autodispose.ObservableSubscribeProxy;

public final class DeviceModelErrorConsumer implements Consumer {
    /**
     * 0 selects the log-and-reinitialize path; any other value selects the plain failure notice.
     */
    public final int type;
    public final AppSettingsPresenter presenter;

    public DeviceModelErrorConsumer(AppSettingsPresenter appSettingsPresenter, int i) {
        this.type = i;
        this.presenter = appSettingsPresenter;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.type) {
            case 0:
                AppSettingsPresenter appSettingsPresenter = this.presenter;
                Throwable th = (Throwable) obj;
                Intrinsics.checkNotNullParameter(appSettingsPresenter, "this$0");
                if (th instanceof ApiException) {
                    // ApiExceptions go through the factory's logger. Any other throwable is logged
                    // by its message only.
                    EventMsgFactory.logApiException((ApiException) th, Logger.instance, appSettingsPresenter.tag);
                } else {
                    Logger.logError(appSettingsPresenter.tag, th.getMessage());
                }
                // The reinitialize observable is run through RxScheduler's Obs_local_io_main
                // transformer. It is then bound to the view, which must still be attached because
                // checkNotNull follows.
                Observable e = GlobalModelUtils.reinitialize().compose(RxScheduler.INSTANCE.Obs_local_io_main());
                AppSettingsView view = appSettingsPresenter.view;
                Intrinsics.checkNotNull(view);
                ((ObservableSubscribeProxy) e.as(view.bindLifecycle())).subscribe(new HomeListConsumer(appSettingsPresenter, 1), new DeviceListCallback(appSettingsPresenter, 1));
                return;
            default:
                AppSettingsPresenter owner = this.presenter;
                Throwable th2 = (Throwable) obj;
                Intrinsics.checkNotNullParameter(owner, "this$0");
                AppSettingsView appSettingsView = owner.view;
                if (appSettingsView != null) {
                    // Nothing is reported when the view has already detached.
                    appSettingsView.onRequestFailed();
                    return;
                }
                return;
        }
    }
}
