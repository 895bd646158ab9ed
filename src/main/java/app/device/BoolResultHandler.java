/*
 * Routes the outcome of an Rx call back to an AppSettingsPresenter's view. The same class acts as
 * the success consumer when subId is 0 and as the error consumer for any other subId. The subId
 * given at construction must therefore match the stream slot it is subscribed to.
 */
package app.device;

import app.device.mvp.AppSettingsView;
import app.text.Logger;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class BoolResultHandler implements Consumer {
    public final int subId;

    public final AppSettingsPresenter owner;

    public BoolResultHandler(AppSettingsPresenter owner, int subId) {
        this.subId = subId;
        this.owner = owner;
    }

    @Override
    public final void accept(Object obj) {
        // Any emitted Boolean, true or false, ends in onSuccess, because the value itself is never
        // inspected.
        switch (this.subId) {
            case 0:
                AppSettingsPresenter appSettingsPresenter = this.owner;
                Boolean result = (Boolean) obj;
                Intrinsics.checkNotNullParameter(appSettingsPresenter, "this$0");
                AppSettingsView appSettingsView = (AppSettingsView) appSettingsPresenter.view;
                if (appSettingsView != null) {
                    appSettingsView.onSuccess();
                    return;
                }
                return;
            default:
                AppSettingsPresenter appSettingsPresenter2 = this.owner;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(appSettingsPresenter2, "this$0");
                Logger logger = Logger.instance;
                String tag = appSettingsPresenter2.tag;
                String message = error.getMessage();
                logger.getClass();
                // The error message is logged under the presenter's tag before the view is told,
                // so the failure is recorded even when no view is attached and onFailure is
                // skipped.
                Logger.logError(tag, message);
                AppSettingsView appSettingsView2 = (AppSettingsView) appSettingsPresenter2.view;
                if (appSettingsView2 != null) {
                    appSettingsView2.onFailure();
                    return;
                }
                return;
        }
    }
}
