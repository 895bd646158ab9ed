/*
 * Error consumer for a language-config request. It logs the failure's message under the
 * presenter's tag. It then carries on with the same config, calling checkEnglishText with false
 * when built for English text and checkAppLanguage with true otherwise.
 */
package app.device;

import app.text.Logger;

import com.lorrotor.homgar.api.http.response.LangConfigResponse;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class LangConfigErrorHandler implements Consumer {
   public final LanguageUpdatePresenter presenter;
   public final boolean forEnglishText;
   public final LangConfigResponse config;

   public LangConfigErrorHandler(LanguageUpdatePresenter presenter, boolean forEnglishText, LangConfigResponse config) {
      this.presenter = presenter;
      this.forEnglishText = forEnglishText;
      this.config = config;
   }


   @Override
   public final void accept(Object value) {
      LanguageUpdatePresenter presenter = this.presenter;
      boolean forEnglishText = this.forEnglishText;
      LangConfigResponse config = this.config;
      // The value must be a Throwable; anything else fails this cast with ClassCastException.
      Throwable error = (Throwable)value;
      Intrinsics.checkNotNullParameter(presenter, "this$0");
      Intrinsics.checkNotNullParameter(config, "$config");
      Logger logger = Logger.instance;
      String tag = presenter.tag;
      // A throwable without a message passes null on to the logger as is.
      String message = error.getMessage();
      logger.getClass();
      Logger.logError(tag, message);
      if(forEnglishText) {
         presenter.checkEnglishText(config, false);
      } else {
         presenter.checkAppLanguage(config, true);
      }

   }
}
