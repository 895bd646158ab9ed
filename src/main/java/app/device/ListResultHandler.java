/*
 * Delivers the result of a home device-list request to a HomeTabPresenter's view. With kind 0 it
 * acts as the success consumer and shows the received list. With any other kind it acts as the
 * error consumer: it ends the request state and shows an error message. Every view access is
 * null-checked, so a detached view simply drops the result.
 */
package app.device;

import app.device.mvp.HomeView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;
import java.util.ArrayList;
import app.base.BasePresenter;
import app.base.BaseView;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class ListResultHandler implements Consumer {
    public final HomeTabPresenter ctx;

    /**
     * 0 selects the success arm; every other value selects the error arm.
     */
    public final int kind;

    public ListResultHandler(HomeTabPresenter ctx, int i) {
        this.kind = i;
        this.ctx = ctx;
    }
    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            // The default arm is written first, but a switch matches by value, so kind 0 still
            // reaches case 0 below.
            default:
                BasePresenter fragment = this.ctx;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                HomeView homeView = (HomeView) fragment.view;
                if (homeView != null) {
                    homeView.onRequestEnd();
                }
                // API errors carry a message meant for display. Any other throwable is logged with
                // the presenter's tag, and the user sees the generic unknown-error text instead.
                if (error instanceof ApiException) {
                    BaseView homeView2 = (HomeView) fragment.view;
                    if (homeView2 != null) {
                        homeView2.showError(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, ((BasePresenter) fragment).tag);
                    BaseView homeView3 = (HomeView) fragment.view;
                    if (homeView3 != null) {
                        TextManager.TextLookup textLookup = TextManager.lookup;
                        StringKey stringKey = StringKey.UNKNOWN_ERROR;
                        textLookup.getClass();
                        homeView3.showError(textLookup.getText(stringKey));
                    }
                }
                return;
            // Unlike the error arm, success does not call onRequestEnd.
            case 0:
                HomeTabPresenter fragment2 = (HomeTabPresenter) this.ctx;
                Optional response = (Optional) obj;
                Intrinsics.checkNotNullParameter(fragment2, "this$0");
                ArrayList list = (ArrayList) response.get();

                HomeView homeView4 = (HomeView) fragment2.view;
                if (homeView4 != null) {
                    homeView4.showDevices(list);
                }
        }
    }
}
