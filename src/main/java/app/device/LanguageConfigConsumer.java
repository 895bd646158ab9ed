/*
 * Runs after a language-pack step for LanguagePresenter: it records the version just applied in a
 * preference, then moves on. The emitted value is ignored, and everything comes from fields
 * captured at construction. isPublic picks the pack. The public branch stores the public version
 * at delegated property index 3 and calls syncLanguage with false. The private branch stores the
 * private version at index 4 and reloads the text lookup with a LanguageApplyAction.
 */
package app.device;

import app.text.PreferenceDelegate;
import app.text.TextManager;
import com.lorrotor.homgar.api.http.response.LangConfig;
import com.lorrotor.homgar.api.http.response.LangConfigResponse;
import com.lorrotor.homgar.bean.LanguageBean;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class LanguageConfigConsumer implements Consumer {
   /**
    * Fixed at construction, so one instance records either the public or the private version,
    * never both.
    */
   public final boolean isPublic;
   public final LangConfigResponse config;
   public final LanguagePresenter presenter;
   public final LanguageBean languageBean;
   public final PreferenceDelegate languageVerDelegate;
   public final PreferenceDelegate languagePrivateVerDelegate;

   public LanguageConfigConsumer(boolean isPublic, LangConfigResponse config, LanguagePresenter presenter, LanguageBean languageBean, PreferenceDelegate languageVerDelegate, PreferenceDelegate languagePrivateVerDelegate) {
      this.isPublic = isPublic;
      this.config = config;
      this.presenter = presenter;
      this.languageBean = languageBean;
      this.languageVerDelegate = languageVerDelegate;
      this.languagePrivateVerDelegate = languagePrivateVerDelegate;
   }

   @Override
   public final void accept(Object o) {
      boolean isPublic = this.isPublic;
      LangConfigResponse config = this.config;
      LanguagePresenter presenter = this.presenter;
      LanguageBean languageBean = this.languageBean;
      PreferenceDelegate languageVerDelegate = this.languageVerDelegate;
      PreferenceDelegate languagePrivateVerDelegate = this.languagePrivateVerDelegate;
      Intrinsics.checkNotNullParameter(config, "$config");
      Intrinsics.checkNotNullParameter(presenter, "this$0");
      Intrinsics.checkNotNullParameter(languageBean, "$languageBean");
      Intrinsics.checkNotNullParameter(languageVerDelegate, "$languageVer$delegate");
      Intrinsics.checkNotNullParameter(languagePrivateVerDelegate, "$languagePrivateVer$delegate");
      if (isPublic) {
         // The public pack is read without a null check, so a missing public config fails here
         // before any version is stored.
         int version = config.getPublicLang().getVersion();
         languageVerDelegate.setValue(LanguagePresenter.delegatedProperties[3], version);
         // The version is saved before syncing, so the stored value is already updated when
         // syncLanguage runs.
         presenter.syncLanguage(languageBean, config, false);
      } else {
         LangConfig privateLang = config.getPrivateLang();
         // -1 when there is no private language pack
         int version = privateLang != null ? privateLang.getVersion() : -1;
         languagePrivateVerDelegate.setValue(LanguagePresenter.delegatedProperties[4], version);
         // The reload runs LanguageApplyAction with the same presenter and language bean.
         TextManager.lookup.reload(new LanguageApplyAction(presenter, languageBean));
      }
   }
}
