/*
 * Handles the splash screen's network results for LanguageUpdatePresenter: the maintenance check,
 * the device model JSON download, errors and the login step. The login step loads the user for the
 * current uid from the local database. If the user is found, it saves the returned homes, reloads
 * them from storage into Business, sets the login flag and shows the home list.
 */
package app.device;

import android.content.Context;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.MaintenanceResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.User;
import com.lorrotor.homgar.db.HomGarDBHelper;

import app.data.store.LocalDataStore;
import app.data.store.UserInfoByUidQuery;
import app.device.mvp.SplashView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;

/**
 * One consumer class serves several LanguageUpdatePresenter subscriptions. caseId picks the branch, and
 * any id other than 0, 1 or 2 takes the login path, which expects an Optional holding the home
 * list.
 */
public final class HomeViewConsumer implements Consumer {
   public final int caseId;
   public final LanguageUpdatePresenter owner;

   public HomeViewConsumer(LanguageUpdatePresenter owner, int caseId) {
      this.caseId = caseId;
      this.owner = owner;
   }

   @Override
   public final void accept(Object value) {
      switch(this.caseId) {
      case 0: {
         LanguageUpdatePresenter presenter = this.owner;
         Optional optional = (Optional)value;
         // The response is read with getIncludeNull and passed to the view unchecked.
         MaintenanceResponse response = (MaintenanceResponse)optional.getIncludeNull();
         SplashView view = presenter.view;
         if (view != null) {
            view.onMaintenanceCheckSuccess(response);
         }
         return;
      }
      case 1: {
         LanguageUpdatePresenter presenter = this.owner;
         SplashView view = presenter.view;
         if (view != null) {
            // The emitted value is ignored, and only the success callback is fired.
            view.getDeviceModelJsonSuccess();
         }
         return;
      }
      case 2: {
         LanguageUpdatePresenter presenter = this.owner;
         Throwable error = (Throwable)value;
         SplashView view = presenter.view;
         if (view != null) {
            view.dismissLoading();
         }

         // As in the other consumers, server errors show their display message. Other throwables
         // are logged with the presenter's tag and shown as the generic unknown-error text.
         if (error instanceof ApiException) {
            SplashView errorView = presenter.view;
            if (errorView != null) {
               errorView.showError(((ApiException)error).getDisplayMessage());
            }
         } else {
            MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
            SplashView errorView = presenter.view;
            if (errorView != null) {
               StringKey key = StringKey.UNKNOWN_ERROR;
               errorView.showError(TextManager.TextLookup.getText(key));
            }
         }

         return;
      }
      default: {
         LanguageUpdatePresenter presenter = this.owner;
         Optional optional = (Optional)value;
         ArrayList homeList = (ArrayList)optional.get();
         Business business = Business.INSTANCE;
         String uid = business.getUID();
         HomGarDBHelper dbHelper = LocalDataStore.dbHelper;
         // This stays null when no database helper can be obtained, which then leads to the error
         // branch below.
         User user = null;
         // Recreate the database helper when it is missing or unusable.
         if (dbHelper == null || HomGarDBHelper.isPlatformChanged()) {
            HomGarDBHelper.Provider companion = HomGarDBHelper.Companion;
            Context context = LocalDataStore.mContext;
            // This writes the shared static field, so later LocalDataStore readers use the new
            // helper.
            LocalDataStore.dbHelper = companion.getInstance(context);
         }

         HomGarDBHelper currentHelper = LocalDataStore.dbHelper;
         if (currentHelper != null) {
            // The query runs inside the helper's use block, and the ref carries the found user out
            // of it. The element stays null when no row matches the uid.
            Ref.ObjectRef userRef = new Ref.ObjectRef();
            currentHelper.helper.use(new UserInfoByUidQuery(uid, userRef));
            user = (User)userRef.element;
         }

         // Set even when null, so a user cached from an earlier session is cleared if this uid has
         // no stored row.
         business.setMUser(user);
         // If no user is stored for this uid, only an error is shown: homes are not saved and
         // the login flag is not set.
         if (business.getMUser() == null) {
            SplashView errorView = presenter.view;
            if (errorView != null) {
               StringKey key = StringKey.UNKNOWN_ERROR;
               errorView.showError(TextManager.TextLookup.getText(key));
            }
         } else {
            LocalDataStore.INSTANCE.saveHomes(business.getUID(), homeList);
            // Business gets the list as read back from storage, not the raw server list. If the
            // read returns null, an empty list is used.
            ArrayList storedList = LocalDataStore.INSTANCE.getHomesByUid(business.getUID());
            business.setHomeList(storedList == null ? new ArrayList<>() : storedList);
            // The login flag is set only after the homes are saved and loaded.
            business.setLogin(true);
            SplashView view = presenter.view;
            if (view != null) {
               view.showHomeList(business.getHomeList());
            }
         }

         return;
      }
      }
   }
}
