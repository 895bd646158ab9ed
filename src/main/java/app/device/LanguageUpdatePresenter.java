/*
 * Runs a view's startup network work: the agreement check, the language config, the home list, the
 * token refresh and the agreement submission. Each task is an RxJava request bound to the view's
 * lifecycle, with results and errors passed to small handler objects. Language handling is a
 * chain: checkEnglishText compares stored public and then private English text versions with the
 * fetched config, and checkAppLanguage does the same for the current app language. When a version
 * differs, the text is downloaded from the matching URL, or, if there is no URL, updateEnglishText
 * or updateText runs with empty text. Each subscription needs this.view to be set.
 */
package app.device;

import app.base.BasePresenter;
import app.helpers.AppUtils;
import app.device.callback.TextLanguageSaver;
import app.store.TextStore;
import app.text.Logger;
import app.text.PreferenceDelegate;
import app.ui.UiView;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.RxScheduler;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.api.http.response.Lang;
import com.lorrotor.homgar.api.http.response.LangConfig;
import com.lorrotor.homgar.api.http.response.LangConfigResponse;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.internal.operators.observable.ObservableCreate;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.jvm.internal.PropertyReference0Impl;

public final class LanguageUpdatePresenter extends BasePresenter<UiView> {
   /**
    * The indexes are fixed by position: 1 and 2 read the English public and private versions, 3
    * and 4 read the app language versions, and 12 reads the agreement version. Reordering this
    * array changes which reference those getValue calls pass.
    */
   public static final KProperty<Object>[] $$delegatedProperties;
   /**
    * Its tag field is the log tag for the text updates, and the same store goes to the saver
    * objects that consume the text.
    */
   public final TextStore tagHolder = new TextStore(2);

   // Property references handed to the local preference delegates
   static {
      KProperty[] properties = new KProperty[14];
      properties[0] = new MutablePropertyReference0Impl(LanguageUpdatePresenter.class, "modelVer", "<v#0>", 0);
      properties[1] = new PropertyReference0Impl(LanguageUpdatePresenter.class, "languageVer", "<v#1>", 0);
      properties[2] = new PropertyReference0Impl(LanguageUpdatePresenter.class, "languagePrivateVer", "<v#2>", 0);
      properties[3] = new PropertyReference0Impl(LanguageUpdatePresenter.class, "languageVer", "<v#3>", 0);
      properties[4] = new PropertyReference0Impl(LanguageUpdatePresenter.class, "languagePrivateVer", "<v#4>", 0);
      properties[5] = new MutablePropertyReference0Impl(LanguageUpdatePresenter.class, "languageVer", "<v#5>", 0);
      properties[6] = new MutablePropertyReference0Impl(LanguageUpdatePresenter.class, "languagePrivateVer", "<v#6>", 0);
      properties[7] = new MutablePropertyReference0Impl(LanguageUpdatePresenter.class, "languageVer", "<v#7>", 0);
      properties[8] = new MutablePropertyReference0Impl(LanguageUpdatePresenter.class, "languagePrivateVer", "<v#8>", 0);
      properties[9] = new MutablePropertyReference0Impl(LanguageUpdatePresenter.class, "zoneVersion", "<v#9>", 0);
      properties[10] = new PropertyReference0Impl(LanguageUpdatePresenter.class, "currentHomeId", "<v#10>", 0);
      properties[11] = new PropertyReference0Impl(LanguageUpdatePresenter.class, "agreeVer", "<v#11>", 0);
      properties[12] = new PropertyReference0Impl(LanguageUpdatePresenter.class, "agreever", "<v#12>", 0);
      properties[13] = new MutablePropertyReference0Impl(LanguageUpdatePresenter.class, "logUpload", "<v#13>", 0);
      $$delegatedProperties = properties;
   }

   /**
    * Fires the agreement check; the success and error handlers both receive this presenter and the
    * selector 3.
    */
   public final void checkAgreement() {
      Observable observable = BaseObservableKt.configuration(ServiceGenerator.INSTANCE.createHomgarService().agreementCheck());
      UiView view = this.view;
      // Throws if no view is attached, so this must only be called while the presenter holds its
      // view.
      Intrinsics.checkNotNull(view);
      ((ObservableSubscribeProxy) observable.as(view.autoUnsubscribe())).subscribe(new SettingsResponseConsumer(this, 3), new ApiResponseHandler(this, 3));
   }

   /**
    * Fetches the language config on the io scheduler and delivers it on the main thread through
    * Obs_local_io_main.
    */
   public final void loadLanguageConfig() {
      Observable observable = ServiceGenerator.INSTANCE.createHomgarService().getLanguageConfig()
            .compose(RxScheduler.INSTANCE.Obs_local_io_main());
      UiView view = this.view;
      Intrinsics.checkNotNull(view);
      ((ObservableSubscribeProxy) observable.as(view.autoUnsubscribe())).subscribe(new SettingsResponseConsumer(this, 2), new ApiResponseHandler(this, 2));
   }

   /**
    * The update flag picks the public config when true and the private config when false, matching
    * the isPublish label in the log. The unchanged cases walk the chain: English public, English
    * private, app language public, app language private.
    */
   public final void checkEnglishText(LangConfigResponse response, boolean update) {
      Logger.logError(this.tag, "getEnglishTextVer");
      PreferenceDelegate languageVerDelegate = new PreferenceDelegate<>("en_language_ver", 0);
      PreferenceDelegate languagePrivateVerDelegate = new PreferenceDelegate<>("en_language_private_ver", 0);
      boolean changed;
      if (update) {
         // The stored value defaults to 0, so a first run with public version 3 gives 0 != 3 and
         // counts as changed.
         changed = ((Number) languageVerDelegate.getValue($$delegatedProperties[1])).intValue() != response.getPublicLang().getVersion();
      } else {
         int privateVer = ((Number) languagePrivateVerDelegate.getValue($$delegatedProperties[2])).intValue();
         LangConfig privateLang = response.getPrivateLang();
         // A missing private config compares against -1; with the default stored 0 it counts as
         // changed, no URL is found and updateEnglishText gets empty text.
         changed = privateVer != (privateLang != null ? privateLang.getVersion() : -1);
      }

      if (changed) {
         // The URL of the last entry for English wins
         String url = "";
         if (update) {
            Iterable<Lang> urls = response.getPublicLang().getUrls();
            if (urls != null) {
               ArrayList<Lang> list = new ArrayList<>();
               for (Lang element : urls) {
                  if (Intrinsics.areEqual(element.getLang(), "en")) {
                     list.add(element);
                  }
               }
               // Only the last matching entry survives: for entries en:a, fr:b, en:c the URL is c.
               // With no English entry or a null list, url stays empty.
               for (Lang lang : list) {
                  url = lang.getUrl();
               }
            }
         } else {
            LangConfig privateLang = response.getPrivateLang();
            if (privateLang != null) {
               Iterable<Lang> urls = privateLang.getUrls();
               if (urls != null) {
                  ArrayList<Lang> list = new ArrayList<>();
                  for (Lang element : urls) {
                     if (Intrinsics.areEqual(element.getLang(), "en")) {
                        list.add(element);
                     }
                  }
                  for (Lang lang : list) {
                     url = lang.getUrl();
                  }
               }
            }
         }

         // Without a URL, nothing is downloaded; the empty text goes through updateEnglishText
         // with the same flag and response.
         if (url.length() > 0) {
            // Downloads the text file; both handlers get this presenter, the flag and the
            // response.
            Observable observable = ServiceGenerator.INSTANCE.createHomgarService().getLanguage(url)
                  .compose(RxScheduler.INSTANCE.Obs_local_io_main());
            UiView view = this.view;
            Intrinsics.checkNotNull(view);
            ((ObservableSubscribeProxy) observable.as(view.autoUnsubscribe())).subscribe(new LangConfigConsumer(this, update, response), new LangConfigErrorHandler(this, update, response));
         } else {
            this.updateEnglishText("", update, response);
         }
      } else if (update) {
         // Public English is current, so the private English version is checked next.
         this.checkEnglishText(response, false);
      } else {
         // English is done in both configs, so the app language chain starts with its public
         // version.
         this.checkAppLanguage(response, true);
      }
   }

   /**
    * Uses a client built with the stored access token. Results go to HomeViewConsumer with
    * selector 3 and errors to SettingsResponseConsumer with selector 4.
    */
   public final void loadHomeList() {
      Logger.logError(this.tag, "getHomeList");
      Observable observable = BaseObservableKt.configuration(ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken())
            .getHomeList());
      UiView view = this.view;
      Intrinsics.checkNotNull(view);
      ((ObservableSubscribeProxy) observable.as(view.autoUnsubscribe())).subscribe(new HomeViewConsumer(this, 3), new SettingsResponseConsumer(this, 4));
   }

   /**
    * Same steps as checkEnglishText, but the keys and the URL filter use Business.getLanguage(),
    * so a language "de" reads "de_language_ver" and "de_language_private_ver".
    */
   public final void checkAppLanguage(LangConfigResponse response, boolean update) {
      Logger.logError(this.tag, "getAppTextVer");
      Business business = Business.INSTANCE;
      PreferenceDelegate languageVerDelegate = new PreferenceDelegate<>(business.getLanguage() + "_language_ver", 0);
      PreferenceDelegate languagePrivateVerDelegate = new PreferenceDelegate<>(business.getLanguage() + "_language_private_ver", 0);
      boolean changed;
      if (update) {
         changed = ((Number) languageVerDelegate.getValue($$delegatedProperties[3])).intValue() != response.getPublicLang().getVersion();
      } else {
         int privateVer = ((Number) languagePrivateVerDelegate.getValue($$delegatedProperties[4])).intValue();
         LangConfig privateLang = response.getPrivateLang();
         changed = privateVer != (privateLang != null ? privateLang.getVersion() : -1);
      }

      if (changed) {
         // The URL of the last entry for the app language wins
         String url = "";
         if (update) {
            Iterable<Lang> urls = response.getPublicLang().getUrls();
            if (urls != null) {
               ArrayList<Lang> list = new ArrayList<>();
               for (Lang element : urls) {
                  // The language is read again for each entry rather than taken from the keys
                  // built above.
                  if (Intrinsics.areEqual(element.getLang(), Business.INSTANCE.getLanguage())) {
                     list.add(element);
                  }
               }
               for (Lang lang : list) {
                  url = lang.getUrl();
               }
            }
         } else {
            LangConfig privateLang = response.getPrivateLang();
            if (privateLang != null) {
               Iterable<Lang> urls = privateLang.getUrls();
               if (urls != null) {
                  ArrayList<Lang> list = new ArrayList<>();
                  for (Lang element : urls) {
                     if (Intrinsics.areEqual(element.getLang(), Business.INSTANCE.getLanguage())) {
                        list.add(element);
                     }
                  }
                  for (Lang lang : list) {
                     url = lang.getUrl();
                  }
               }
            }
         }

         if (url.length() > 0) {
            Observable observable = ServiceGenerator.INSTANCE.createHomgarService().getLanguage(url)
                  .compose(RxScheduler.INSTANCE.Obs_local_io_main());
            UiView view = this.view;
            Intrinsics.checkNotNull(view);
            ((ObservableSubscribeProxy) observable.as(view.autoUnsubscribe())).subscribe(new LangConfigWriter(this, update, response, 0), new TextLanguageSaver(this, update, response));
         } else {
            this.updateText("", update, response);
         }
      } else if (update) {
         this.checkAppLanguage(response, false);
      } else {
         UiView view = this.view;
         // Unlike the request paths, a detached view is tolerated here and the ready signal is
         // simply skipped.
         if (view != null) {
            view.onLanguageReady();
         }
      }
   }

   /**
    * The token argument authorizes the client, while the body carries the stored refresh token as
    * {"refreshToken": value}.
    */
   public final void refreshToken(String token) throws JSONException {
      HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(token);
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("refreshToken", Business.INSTANCE.getMRefreshToken());
      RequestBody.Companion companion = RequestBody.Companion;
      // JSON bodies here always use this media type and the org.json text of the object.
      MediaType type = MediaType.Companion.parse("application/json; charset=utf-8");
      String body = jsonObject.toString();
      Observable observable = BaseObservableKt.configuration(client.refreshToken(companion.create(type, body)));
      UiView view = this.view;
      Intrinsics.checkNotNull(view);
      ((ObservableSubscribeProxy) observable.as(view.autoUnsubscribe())).subscribe(new ApiResponseHandler(this, 4), new SettingsResponseConsumer(this, 4));
   }

   /**
    * Sends the stored agreement version as {"agreementVer": value} through setUser. The success
    * handler gets the update callback and the preference delegate, and the error handler gets the
    * callback with selector 6.
    */
   public final void submitAgreement(Function0<Unit> update) {
      try {
         ServiceGenerator generator = ServiceGenerator.INSTANCE;
         Business business = Business.INSTANCE;
         HomgarClient client = generator.createHomgarService(business.getMToken());
         JSONObject jsonObject = new JSONObject();
         // The key has no separator before the suffix: area "x" and target "y" give
         // "x_yagree_ver". It defaults to an empty string.
         PreferenceDelegate agreeVerDelegate = new PreferenceDelegate<>(business.getSHARE_AREA() + "_" + business.getSHARE_TARGET() + "agree_ver", "");
         jsonObject.put("agreementVer", (String) agreeVerDelegate.getValue($$delegatedProperties[12]));
         RequestBody.Companion companion = RequestBody.Companion;
         MediaType type = MediaType.Companion.parse("application/json; charset=utf-8");
         String body = jsonObject.toString();
         Observable observable = BaseObservableKt.configuration(client.setUser(companion.create(type, body)));
         UiView view = this.view;
         Intrinsics.checkNotNull(view);
         ((ObservableSubscribeProxy) observable.as(view.autoUnsubscribe())).subscribe(new DeviceCallback(this, update, agreeVerDelegate, 7), new ResponseCallback(this, 6, update));
      } catch (Throwable thrown) {
         // JSONObject.put can throw the checked JSONException; this rethrows it unchanged instead
         // of wrapping it.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Logs the text length and flag, then saves the text on the io scheduler. The success handler
    * gets the same en_language_ver and en_language_private_ver delegates that checkEnglishText
    * reads.
    */
   public final void updateEnglishText(String text, boolean update, LangConfigResponse response) {
      PreferenceDelegate languageVerDelegate = new PreferenceDelegate<>("en_language_ver", 0);
      PreferenceDelegate languagePrivateVerDelegate = new PreferenceDelegate<>("en_language_private_ver", 0);
      TextStore store = this.tagHolder;
      String message = AppUtils.newBuilderWith("updateEnglishText text.length:").append(text.length()).append(", isPublish:").append(update)
            .toString();
      Logger.logError((String) store.tag, message);
      // Used as the ObservableCreate source, so the saver runs its emission logic when the
      // subscription starts.
      TextLanguageSaver saver = new TextLanguageSaver(update, text, store);
      Observable observable = new ObservableCreate<>(saver).compose(RxScheduler.INSTANCE.Obs_local_io_main());
      UiView view = this.view;
      Intrinsics.checkNotNull(view);
      ((ObservableSubscribeProxy) observable.as(view.autoUnsubscribe())).subscribe(new LanguageVersionHandler(update, response, this, languageVerDelegate, languagePrivateVerDelegate), new LangConfigWriter(this, update, response, 1));
   }

   /**
    * App language counterpart of updateEnglishText, keyed by the current language and using
    * LangConfigWriter as the source and LanguageVersionSaver for success.
    */
   public final void updateText(String text, boolean update, LangConfigResponse response) {
      Business business = Business.INSTANCE;
      PreferenceDelegate languageVerDelegate = new PreferenceDelegate<>(business.getLanguage() + "_language_ver", 0);
      PreferenceDelegate languagePrivateVerDelegate = new PreferenceDelegate<>(business.getLanguage() + "_language_private_ver", 0);
      TextStore store = this.tagHolder;
      String message = AppUtils.newBuilderWith("updateText text.length:").append(text.length()).append(", isPublish:").append(update).toString();
      Logger.logError((String) store.tag, message);
      LangConfigWriter writer = new LangConfigWriter(update, text, store);
      Observable observable = new ObservableCreate<>(writer).compose(RxScheduler.INSTANCE.Obs_local_io_main());
      UiView view = this.view;
      Intrinsics.checkNotNull(view);
      ((ObservableSubscribeProxy) observable.as(view.autoUnsubscribe())).subscribe(new LanguageVersionSaver(update, response, this, languageVerDelegate, languagePrivateVerDelegate), new TextLanguageSaver(this, update, response));
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable propagates as is; the RuntimeException
      // return type only lets callers write throw before the call.
      throw (T) thrown;
   }
}
