/*
 * Routes the results of several LanguageUpdatePresenter requests to its UpgradeContract view, with
 * kind choosing the role. Kinds 0, 2 and 3 consume successes: load done, an upgrade response, and
 * the plan type list, which replaces the list held by Business. Kind 1 shows errors to the user.
 * Any other kind logs the error and then starts GlobalModelUtils.reinitialize on the local
 * IO-to-main scheduler, bound to the view's lifecycle, with its own response handlers.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.RxScheduler;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.UpgradeResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.utils.GlobalModelUtils;

import java.util.ArrayList;

import app.device.mvp.UpgradeContract;
import app.dispatch2.EventMsgFactory;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Observable;
import app.base.BasePresenter;
import app.base.BaseView;
import com.uber.autodispose.ObservableSubscribeProxy;

import org.json.JSONException;

public final class UpgradeResponseHandler implements Consumer {
    public final int kind;
    public final LanguageUpdatePresenter owner;

    public UpgradeResponseHandler(LanguageUpdatePresenter languageUpdatePresenter, int i) {
        this.kind = i;
        this.owner = languageUpdatePresenter;
    }

    @Override // consumer.Consumer
    public final void accept(Object obj) throws JSONException {
        int kind = this.kind;
        if (kind == 0) {
            BasePresenter basePresenter = this.owner;
            // The Boolean value is not inspected; true and false both lead to onLoadSuccess.
            Boolean result = (Boolean) obj;
            Intrinsics.checkNotNullParameter(basePresenter, "this$0");
            UpgradeContract view = (UpgradeContract) basePresenter.view;
            if (view != null) {
                view.onLoadSuccess();
                return;
            }
            return;
        }

        if (kind == 1) {
            BasePresenter basePresenter = this.owner;
            Throwable throwable = (Throwable) obj;
            Intrinsics.checkNotNullParameter(basePresenter, "this$0");
            if (throwable instanceof ApiException) {
                UpgradeContract view = (UpgradeContract) basePresenter.view;
                if (view != null) {
                    view.showError(((ApiException) throwable).getDisplayMessage());
                    return;
                }
                return;
            }
            // Non-API errors are logged under the presenter's tag before the localized
            // unknown-error text is shown; API errors show their display message without logging.
            String str = basePresenter.tag;
            Logger instance = Logger.instance;
            MiscUtils.logThrowable(throwable, instance, str);
            UpgradeContract up = (UpgradeContract) basePresenter.view;
            if (up != null) {
                TextManager.TextLookup lookup2 = TextManager.lookup;
                lookup2.getClass();
                up.showError(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
            }
            return;
        }

        if (kind == 2) {
            BasePresenter basePresenter = this.owner;
            Optional optional = (Optional) obj;
            Intrinsics.checkNotNullParameter(basePresenter, "this$0");
            // The payload is cast without a null check and passed as it is to onUpgrade.
            Object nullableData = optional.getIncludeNull();
            UpgradeResponse response = (UpgradeResponse) nullableData;
            UpgradeContract view = (UpgradeContract) basePresenter.view;
            if (view != null) {
                view.onUpgrade(response);
                return;
            }
            return;
        }
        if (kind == 3) {
            // str is never assigned, so onPlanTypesLoaded always receives null.
            String str = null;
            BasePresenter basePresenter = this.owner;
            Optional optional = (Optional) obj;
            Intrinsics.checkNotNullParameter(basePresenter, "this$0");
            ArrayList list = (ArrayList) optional.getIncludeNull();
            Business business = Business.INSTANCE;
            // The shared list is cleared before refilling, so a null payload leaves it empty
            // rather than stale; for example, a previous list of 3 types followed by a null
            // payload leaves 0.
            business.getPlanTypeList().clear();
            if (list != null) {
                business.getPlanTypeList().addAll(list);
            }
            UpgradeContract view = (UpgradeContract) basePresenter.view;
            if (view != null) {
                view.onPlanTypesLoaded(str);
            }
            return;
        }

        LanguageUpdatePresenter languagePresenter = this.owner;
        Throwable throwable = (Throwable) obj;
        Intrinsics.checkNotNullParameter(languagePresenter, "this$0");
        // Unlike kind 1, this path shows nothing to the user: API errors go to logApiException,
        // and others go to logError with only the message text.
        if (throwable instanceof ApiException) {
            Logger instance2 = Logger.instance;
            String tag = languagePresenter.tag;
            EventMsgFactory.logApiException((ApiException) throwable, instance2, tag);
        } else {
            Logger logger = Logger.instance;
            String tag = languagePresenter.tag;
            String message = throwable.getMessage();
            logger.getClass();
            Logger.logError(tag, message);
        }

        // The reinitialization runs whether or not the failure was an ApiException.
        Observable observable = GlobalModelUtils.reinitialize();
        RxScheduler scheduler = RxScheduler.INSTANCE;
        Observable scheduled = observable.compose(scheduler.Obs_local_io_main());
        BaseView view2 = languagePresenter.view;
        // A view must be attached; with none, checkNotNull throws and the reinitialization is not
        // subscribed.
        Intrinsics.checkNotNull(view2);
        ObservableSubscribeProxy sub = (ObservableSubscribeProxy) scheduled.as(((UpgradeContract) view2).bindLifecycle());
        // Both follow-up handlers receive this presenter with kind 0.
        ApiResponseHandler consumer = new ApiResponseHandler(languagePresenter, 0);
        SettingsResponseConsumer handler = new SettingsResponseConsumer(languagePresenter, 0);
        sub.subscribe(consumer, handler);
    }
}
