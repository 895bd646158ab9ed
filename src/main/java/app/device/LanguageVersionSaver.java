package app.device;

import app.text.PreferenceDelegate;
import app.ui.UiView;
import com.lorrotor.homgar.api.http.response.LangConfig;
import com.lorrotor.homgar.api.http.response.LangConfigResponse;
import io.reactivex.functions.Consumer;

/**
 * On success of an app-language text save, stores the received version in preferences, then
 * continues the language check: the public step goes on to the private one, the private step ends
 * the chain.
 */
public final class LanguageVersionSaver implements Consumer {
    public final boolean isPublic;
    public final LangConfigResponse config;
    public final LanguageUpdatePresenter owner;

    public final PreferenceDelegate languageVersion;
    public final PreferenceDelegate languagePrivateVersion;

    public LanguageVersionSaver(boolean isPublic, LangConfigResponse config, LanguageUpdatePresenter owner, PreferenceDelegate languageVer$delegate, PreferenceDelegate languagePrivateVer$delegate) {
        this.isPublic = isPublic;
        this.config = config;
        this.owner = owner;
        this.languageVersion = languageVer$delegate;
        this.languagePrivateVersion = languagePrivateVer$delegate;
    }

    @Override
    public final void accept(Object output) {
        if (this.isPublic) {
            // Public path: the public version goes to delegated property 7, then the private app
            // text is checked.
            this.languageVersion.setValue(LanguageUpdatePresenter.$$delegatedProperties[7], this.config.getPublicLang().getVersion());
            this.owner.checkAppLanguage(this.config, false);
            return;
        }
        // A missing private config is stored as version -1 at delegated property 8.
        LangConfig privateLang = this.config.getPrivateLang();
        this.languagePrivateVersion.setValue(LanguageUpdatePresenter.$$delegatedProperties[8], privateLang != null ? privateLang.getVersion() : -1);
        UiView view = this.owner.view;
        if (view != null) {
            view.onLanguageReady();
        }
    }
}
