/*
 * Handles the results of a device-list load for a LanguageUpdatePresenter and reports them to its
 * SplashView, with one class serving four callbacks picked by the type given at construction. Type
 * 1 takes a successful result, saves the current home and its devices locally, refreshes the
 * shared device list and then tells the view. Types 0 and 2 end in onDevicesLoadFailed, and any
 * other type shows the error's message. Every branch reads the owner's view fresh and skips the
 * view call when it is null, so a late result shows nothing while type 1 still saves and updates
 * the shared list.
 */
package app.device;

import app.data.store.LocalDataStore;
import app.device.mvp.SplashView;
import app.dispatch2.EventMsgFactory;
import app.text.Logger;
import app.store.TextStore;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;

import java.util.ArrayList;

import org.json.JSONException;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class HomeResultConsumer implements Consumer {
    /**
     * Selects the branch in accept: 0, 2 and any value other than 1 expect a Throwable, and 1
     * expects an Optional wrapping the device list; a mismatched object fails the cast with
     * ClassCastException.
     */
    public final int type;
    public final LanguageUpdatePresenter owner;

    public HomeResultConsumer(LanguageUpdatePresenter owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void accept(Object obj) throws JSONException {

        LanguageUpdatePresenter homeResult;
        ArrayList deviceList;

        switch (this.type) {
            case 0:
                homeResult = this.owner;
                Throwable result = (Throwable)obj;
                // Throws if the presenter given at construction was null, before any view or store
                // is touched.
                Intrinsics.checkNotNullParameter(homeResult, "this$0");
                SplashView homeView = (SplashView) homeResult.view;
                if (homeView != null) {
                    homeView.onDevicesLoadFailed();
                }
                return;

            case 1:
                homeResult = this.owner;
                Optional optional = (Optional)obj;
                Intrinsics.checkNotNullParameter(homeResult, "this$0");
                SplashView homeView2 = (SplashView) homeResult.view;
                if (homeView2 != null) {
                    homeView2.hideLoading();
                }
                // The list is unwrapped only after the loading indicator is hidden, and it is cast
                // without checking its elements.
                deviceList = (ArrayList)optional.get();
                Business business = Business.INSTANCE;
                Home MHome = business.getMHome();
                // Saving only happens when a current home is set. The home is stored first and
                // then its devices keyed by the home's HID, so a null HID fails the check below
                // after the home is already saved.
                if (MHome != null) {
                    homeResult.tagHolder.getClass();
                    LocalDataStore homeResult3 = LocalDataStore.INSTANCE;
                    homeResult3.getClass();
                    LocalDataStore.saveHome(MHome);
                    TextStore tagHolder_ = homeResult.tagHolder;
                    String tagHolder_2 = MHome.getHid();
                    tagHolder_.getClass();
                    Intrinsics.checkNotNullParameter(tagHolder_2, "HID");

                    homeResult3.getClass();
                    LocalDataStore.saveDevices(tagHolder_2, deviceList);
                }
                // An empty result empties the existing shared list in place rather than storing
                // the new list, and a non-empty one replaces it, so the shared list follows this
                // result even when no home is set.
                if (deviceList.isEmpty()) {
                    business.getDeviceList().clear();
                } else {
                    business.setDeviceList(deviceList);
                }
                SplashView homeView3 = (SplashView) homeResult.view;
                if (homeView3 != null) {
                    homeView3.onDevicesLoaded();
                }
                return;

            case 2:
                homeResult = this.owner;
                Throwable error = (Throwable)obj;
                Intrinsics.checkNotNullParameter(homeResult, "this$0");
                // Only ApiException is logged; every error still ends in onDevicesLoadFailed().
                if (error instanceof ApiException) {
                    Logger homeResult_ = Logger.instance;
                    String homeResult_2 = homeResult.tag;
                    ApiException apiException = (ApiException) error;

                    EventMsgFactory.logApiError(apiException, homeResult_, homeResult_2);
                }
                SplashView homeView4 = (SplashView) homeResult.view;
                if (homeView4 != null) {
                    homeView4.onDevicesLoadFailed();
                }
                return;

            default:
                homeResult = this.owner;
                Throwable error2 = (Throwable)obj;

                Intrinsics.checkNotNullParameter(homeResult, "this$0");

                String homeResult3_3;
                // ApiException supplies a display message, and any other Throwable falls back to
                // getMessage, which may be null. The same text is both logged under the owner's
                // tag and shown by the view.
                if (error2 instanceof ApiException) {
                    ApiException apiException = (ApiException) error2;
                    homeResult3_3 = apiException.getDisplayMessage();
                } else {
                    homeResult3_3 = error2.getMessage();
                }
                Logger homeResult_ = Logger.instance;
                String homeResult_2 = homeResult.tag;
                homeResult_.getClass();
                Logger.logError(homeResult_2, homeResult3_3);

                SplashView homeView5 = (SplashView) homeResult.view;
                if (homeView5 != null) {
                    homeView5.showErrorMessage(homeResult3_3);
                }
        }

    }

}
