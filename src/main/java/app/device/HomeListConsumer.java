/*
 * Handles results of home-related requests for the app settings presenter, with the branch picked
 * by the type code given at construction. Type 0 stores a fetched home list locally and pushes the
 * stored copy to the view. Type 1 reports success, and any other type treats the value as an
 * error, hiding loading and showing a message.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;

import java.util.ArrayList;

import app.data.store.LocalDataStore;
import app.device.mvp.AppSettingsView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import app.base.BasePresenter;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class HomeListConsumer implements Consumer {
    /**
     * Selects the branch in accept. Every value other than 0 and 1 takes the error path, so the
     * argument must then be a Throwable.
     */
    public final int type;
    public final AppSettingsPresenter presenter;

    public HomeListConsumer(AppSettingsPresenter presenter, int type) {
        this.type = type;
        this.presenter = presenter;
    }

    @Override
    public final void accept(Object it) {
        AppSettingsPresenter this$0;
        Throwable it2;
        AppSettingsView it3;
        AppSettingsView it4;
        BasePresenter this$02;
        switch (this.type) {
            case 0:
                this$0 = this.presenter;
                Optional optional = (Optional) it;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                // Assumes the Optional holds an ArrayList, and a null content fails the non-null
                // check below.
                ArrayList homeList = (ArrayList) optional.get();
                Business business = Business.INSTANCE;
                Intrinsics.checkNotNullParameter(homeList, "homeList");
                LocalDataStore.INSTANCE.getClass();
                LocalDataStore.saveHomes(business.getUID(), homeList);
                // The list shown is read back from the local store for the current UID rather than
                // taken from the response, and an empty list is used if the store returns null.
                ArrayList savedHomes = LocalDataStore.getHomesByUid(business.getUID());
                business.setHomeList(savedHomes == null ? new ArrayList<>() : savedHomes);
                AppSettingsView homeListView = this$0.view;
                if (homeListView != null) {
                    homeListView.showHomes(business.getHomeList());
                }
                break;
            case 1:
                this$02 = this.presenter;
                Intrinsics.checkNotNullParameter(this$02, "this$0");
                it4 = (AppSettingsView) this$02.view;
                if (it4 != null) {
                    it4.onSuccess();
                }
                break;
            default:
                this$02 = this.presenter;
                it2 = (Throwable) it;
                Intrinsics.checkNotNullParameter(this$02, "this$0");
                it3 = (AppSettingsView) this$02.view;
                if (it3 != null) {
                    it3.hideLoading();
                }

                // An ApiException carries its own display text. Other throwables are logged under
                // the presenter's tag and shown as the generic unknown-error string.
                if (it2 instanceof ApiException) {
                    it4 = (AppSettingsView) this$02.view;
                    if (it4 != null) {
                        it4.showMessage(((ApiException) it2).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(it2, Logger.instance, this$02.tag);
                    it4 = (AppSettingsView) this$02.view;
                    if (it4 != null) {
                        it4.showMessage(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                break;
        }
    }
}
