/*
 * Receives results from the language, agreement and config requests of a LanguageUpdatePresenter.
 * type selects one of five behaviours. 0 and the default treat the argument as an error. 1 reports
 * a failed check without looking at the argument. 2 reads a language config response. 3 decides
 * whether an agreement update has to be shown. Each branch ends in a callback on the presenter's
 * view, if a view is attached.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.LangConfigResponse;
import com.lorrotor.homgar.api.http.response.base.BaseResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.AgreementUpdate;

import app.device.mvp.LanguageUpdateView;
import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import app.text.Logger;
import app.text.PreferenceDelegate;
import text.StringKey;
import app.text.TextManager;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class SettingsResponseConsumer implements Consumer {
    public final int type;
    public final LanguageUpdatePresenter presenter;

    public SettingsResponseConsumer(LanguageUpdatePresenter presenter, int type) {
        this.type = type;
        this.presenter = presenter;
    }

    @Override
    public final void accept(Object response) {
        LanguageUpdatePresenter this$0 = this.presenter;
        switch (type) {
            case 0: {
                Throwable error = (Throwable) response;
                if (error instanceof ApiException) {
                    EventMsgFactory.logApiException((ApiException) error, Logger.instance, this$0.tag);
                } else {
                    // Errors other than ApiException are only logged by message. The view then
                    // gets a null result, so it can tell that no language data arrived.
                    Logger.logError(this$0.tag, error.getMessage());
                }
                LanguageUpdateView langView = this$0.view;
                if (langView != null) {
                    langView.onLanguageResult(null);
                }
                return;
            }
            case 1: {
                LanguageUpdateView langView = this$0.view;
                if (langView != null) {
                    langView.onCheckFailed();
                }
                return;
            }
            case 2: {
                BaseResponse data = (BaseResponse) response;

                // On an English device the config is checked against the app language. On any
                // other language it goes to checkEnglishText. Both calls pass true.
                LangConfigResponse baseResponse = (LangConfigResponse) data.getData();
                if (baseResponse != null) {
                    if (Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "en")) {
                        this$0.checkAppLanguage(baseResponse, true);
                    } else {
                        this$0.checkEnglishText(baseResponse, true);
                    }
                } else {
                    LanguageUpdateView langView = this$0.view;
                    if (langView != null) {
                        langView.onLanguageConfigEmpty();
                    }
                }
                return;
            }
            case 3: {
                Optional optional = (Optional) response;
                AgreementUpdate update = (AgreementUpdate) optional.get();
                // Example: with area "eu" and target "x", the preference key becomes
                // "eu_xagree_ver". If nothing is stored, the value is an empty string. The
                // delegated-property entry is only needed for the delegate's getValue call.
                Business business = Business.INSTANCE;
                // Only report the agreement when its version differs from the one already agreed to
                String agreedVersion = (String) new PreferenceDelegate<>(business.getSHARE_AREA() + "_"
                        + business.getSHARE_TARGET() + "agree_ver", "").getValue(LanguageUpdatePresenter.$$delegatedProperties[11]);
                LanguageUpdateView langView = this$0.view;
                // A version different from the stored one, including a first run with nothing
                // stored, passes the update on. An equal version passes null instead, so the view
                // still receives a reply.
                if (!Intrinsics.areEqual(agreedVersion, update.getVersion())) {
                    if (langView != null) {
                        langView.onAgreementUpdate(update);
                    }
                } else {
                    if (langView != null) {
                        langView.onAgreementUpdate(null);
                    }
                }
                return;
            }
            default: {
                Throwable error = (Throwable) response;
                // ApiException gives the view two callbacks in order: first the error code, then
                // the display message.
                if (error instanceof ApiException) {
                    LanguageUpdateView langView = this$0.view;
                    if (langView != null) {
                        langView.onErrorCode(((ApiException) error).getCode());
                    }
                    LanguageUpdateView messageView = this$0.view;
                    if (messageView != null) {
                        messageView.showMessage(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, this$0.tag);
                    LanguageUpdateView langView = this$0.view;
                    if (langView != null) {
                        langView.showMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
        }
    }
}
