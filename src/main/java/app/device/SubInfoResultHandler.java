/*
 * Success and error handler for the home tab's sub-info request, chosen by mode. On success the
 * view is told the home has loaded, and Business.setSubInfo runs. On failure a RESET_HEART_BEAT
 * event goes to the HeartbeatService target, and the view's loading and request state are closed.
 * A toast then shows either the API error's display message or a generic unknown-error text.
 */
package app.device;

import app.device.mvp.HomeView;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import app.dialog.MiscUtils;
import app.ui.adapter.ViewUtilsKt;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import kotlin.jvm.internal.Intrinsics;
import app.base.BasePresenter;
import app.base.BaseView;
import io.reactivex.functions.Consumer;

public final class SubInfoResultHandler implements Consumer {
    /**
     * 0 means the result is a Boolean. Any other value means it is a Throwable.
     */
    public final int mode;
    public final HomeTabPresenter presenter;

    @Override
    public final void accept(Object result) {
        switch (mode) {
            case 0:
                {
                    BasePresenter presenter = this.presenter;
                    // Any emitted Boolean, true or false, takes this path.
                    Boolean success = (Boolean) result;
                    Intrinsics.checkNotNullParameter(presenter, "this$0");
                    HomeView view = (HomeView) presenter.view;
                    if (view != null) {
                        view.onHomeLoaded();
                    }
                    Logger logger = Logger.instance;
                    String tag = presenter.tag;
                    logger.getClass();
                    Logger.logError(tag, "setSubInfo1");
                    // setSubInfo runs even when no view is attached.
                    Business.INSTANCE.setSubInfo();
                    return;
                }
            default:
                {
                    BasePresenter presenter = this.presenter;
                    Throwable error = (Throwable) result;
                    Intrinsics.checkNotNullParameter(presenter, "this$0");
                    EventMsg msg = new EventMsg();
                    msg.setTarget("HeartbeatService");
                    // The heartbeat reset is posted before any view check, so it happens even with
                    // no view attached.
                    ViewUtilsKt.setActionAndPost(msg, Action.RESET_HEART_BEAT, msg);
                    BaseView view = (HomeView) presenter.view;
                    if (view != null) {
                        view.hideLoading();
                    }
                    HomeView checkedView = (HomeView) presenter.view;
                    if (checkedView != null) {
                        checkedView.onRequestEnd();
                    }
                    // An ApiException's display message is shown as it is. Any other error is
                    // logged under the presenter's tag, and the user sees the UNKNOWN_ERROR text
                    // instead.
                    if (error instanceof ApiException) {
                        BaseView view3 = (HomeView) presenter.view;
                        if (view3 != null) {
                            view3.showToast(((ApiException) error).getDisplayMessage());
                        }
                    } else {
                        MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                        BaseView view3 = (HomeView) presenter.view;
                        if (view3 != null) {
                            TextManager.TextLookup lookup = TextManager.lookup;
                            StringKey key = StringKey.UNKNOWN_ERROR;
                            lookup.getClass();
                            view3.showToast(TextManager.TextLookup.getText(key));
                        }
                    }
                    return;
                }
        }
    }

    /**
     * Pass 0 for the success handler and any other value for the error handler.
     */
    public SubInfoResultHandler(HomeTabPresenter presenter, int mode) {
        this.mode = mode;
        this.presenter = presenter;
    }
}
