/*
 * Handles several RxJava results for a LanguageUpdatePresenter in one Consumer, and the type fixed
 * at construction picks the branch. Success branches first store what the server sent: the
 * dictionary lists go into JSON caches, and the token fields go into LocalDataStore. Only then do
 * they tell the splash view to continue. Error branches log the failure, then either send the view
 * to login, start the update check, or show an error message. Each branch reads presenter.view
 * again and skips the view call when it is null, so a detached view simply drops the notification.
 */
package app.device;

import app.data.store.LocalDataStore;
import app.device.mvp.SplashView;
import app.dialog.MiscUtils;
import app.text.Logger;
import app.text.SmartWeatherHolder;
import text.StringKey;
import app.text.TextManager;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.DictResponse;
import com.lorrotor.homgar.api.http.response.TokenResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.CurrencyBean;
import com.lorrotor.homgar.bean.ProductColumn;
import com.lorrotor.homgar.bean.SmartWeatherBean;
import com.lorrotor.homgar.bean.SoilTypeBean;
import com.lorrotor.homgar.utils.GlobalCurrencyUtils;
import com.lorrotor.homgar.utils.GlobalModelUtils;
import com.lorrotor.homgar.utils.GlobalSoilTypeUtils;
import app.base.BaseView;

import java.util.ArrayList;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class ApiResponseHandler implements Consumer {
   /**
    * Selects the branch in accept: 0, 1, 2 or 3, or any other value for the token branch. It never
    * changes, so one instance handles only one kind of result.
    */
   public final int type;
   public final LanguageUpdatePresenter presenter;

   public ApiResponseHandler(LanguageUpdatePresenter presenter, int type) {
      this.type = type;
      this.presenter = presenter;
   }

   @Override
   public final void accept(Object o) {
      switch (this.type) {
         // Ignores the emitted value and only reports that the device model JSON step succeeded.
         case 0: {
            LanguageUpdatePresenter presenter = this.presenter;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            SplashView view = presenter.view;
            if (view != null) {
               view.getDeviceModelJsonSuccess();
            }

            return;
         }
         case 1: {
            LanguageUpdatePresenter presenter = this.presenter;
            // The cast assumes the upstream emits an Optional wrapping a DictResponse. Any other
            // emitted type fails here with ClassCastException before anything is cached.
            Optional optional = (Optional) o;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            DictResponse response = (DictResponse) optional.get();
            // Each list is cached as JSON before the view goes on, so it reads the new values.
            ArrayList<CurrencyBean> currency = response.getCurrency();
            Intrinsics.checkNotNullParameter(currency, "list");
            String currencyJson = GlobalCurrencyUtils.gson.toJson(currency);
            Intrinsics.checkNotNullExpressionValue(currencyJson, "gson.toJson(list)");
            // Each holder stores its JSON under the first entry of its own properties array.
            GlobalCurrencyUtils.cache.setValue(GlobalCurrencyUtils.properties[0], currencyJson);
            ArrayList<SoilTypeBean> soilType = response.getSoilType();
            Intrinsics.checkNotNullParameter(soilType, "list");
            String soilTypeJson = GlobalSoilTypeUtils.gson.toJson(soilType);
            Intrinsics.checkNotNullExpressionValue(soilTypeJson, "gson.toJson(list)");
            GlobalSoilTypeUtils.cache.setValue(GlobalSoilTypeUtils.properties[0], soilTypeJson);
            ArrayList<SmartWeatherBean> smartWeather = response.getSmartWeather();
            Intrinsics.checkNotNullParameter(smartWeather, "list");
            String smartWeatherJson = SmartWeatherHolder.gson.toJson(smartWeather);
            Intrinsics.checkNotNullExpressionValue(smartWeatherJson, "gson.toJson(list)");
            SmartWeatherHolder.smartWeatherPref.setValue(SmartWeatherHolder.properties[0], smartWeatherJson);
            ArrayList<ProductColumn> productColumn = response.getProductColumn();
            Intrinsics.checkNotNullParameter(productColumn, "list");
            // Product columns are saved through GlobalModelUtils rather than written as JSON
            // inline like the other three lists.
            GlobalModelUtils.Companion.saveProductColumns(productColumn);
            SplashView view = presenter.view;
            if (view != null) {
               // Reached only after all four lists are stored, so the view is notified only once
               // caching is complete.
               view.test(null);
            }

            return;
         }
         case 2: {
            LanguageUpdatePresenter presenter = this.presenter;
            // This branch expects a Throwable, as from an onError callback.
            Throwable error = (Throwable) o;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            // Only the message is logged, not the stack trace, and no error is shown to the user
            // before the view moves to login.
            Logger.logError(presenter.tag, error.getMessage());
            SplashView view = presenter.view;
            if (view != null) {
               view.login();
            }

            return;
         }
         case 3: {
            LanguageUpdatePresenter presenter = this.presenter;
            Throwable error = (Throwable) o;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            // An ApiException carries a server code and a display message. Any other throwable is
            // logged in full and shown as the generic unknown-error text.
            if (error instanceof ApiException) {
               ApiException apiException = (ApiException) error;
               // code 1 asks for an app update
               if (apiException.getCode() == 1) {
                  SplashView view = presenter.view;
                  if (view != null) {
                     view.upgradeCheck();
                  }
               } else {
                  // Any ApiException code other than 1 is shown to the user with its display
                  // message.
                  BaseView view = presenter.view;
                  if (view != null) {
                     view.showError(apiException.getDisplayMessage());
                  }
               }
            } else {
               MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
               BaseView view = presenter.view;
               if (view != null) {
                  view.showError(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
               }
            }

            return;
         }
         // Any type outside 0 to 3 lands here. For example, a handler built with type 4 expects an
         // Optional wrapping a TokenResponse.
         default: {
            LanguageUpdatePresenter presenter = this.presenter;
            Optional optional = (Optional) o;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            TokenResponse response = (TokenResponse) optional.get();
            String token = response.getToken();
            long tokenExpired = response.getTokenExpired();
            String refreshToken = response.getRefreshToken();
            // The expiry is passed first, ahead of the token and the refresh token.
            LocalDataStore.saveToken(tokenExpired, token, refreshToken);
            SplashView view = presenter.view;
            if (view != null) {
               // Home list loading is requested only after the token has been saved.
               view.loadHomeList();
            }

            return;
         }
      }
   }
}
