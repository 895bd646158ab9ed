/*
 * Runs after a language pack request succeeds. It records the new version in the matching
 * preference, then continues the presenter's language checks. The public path stores the public
 * version and moves on to checkEnglishText. The private path stores the private version, or -1
 * when none exists, and moves on to checkAppLanguage. Everything it uses is captured at
 * construction.
 */
package app.device;

import app.text.PreferenceDelegate;
import com.lorrotor.homgar.api.http.response.LangConfig;
import com.lorrotor.homgar.api.http.response.LangConfigResponse;
import io.reactivex.functions.Consumer;

public final class LanguageVersionHandler implements Consumer {
    /**
     * True when this request was for the public language pack, false for the private one.
     */
    public final boolean isPublic;
    public final LangConfigResponse config;
    public final LanguageUpdatePresenter owner;

    public final PreferenceDelegate languageVersion;
    public final PreferenceDelegate languagePrivateVersion;

    public LanguageVersionHandler(boolean z, LangConfigResponse langConfigResponse, LanguageUpdatePresenter languageUpdatePresenter, PreferenceDelegate languageVer$delegate, PreferenceDelegate languagePrivateVer$delegate) {
        this.isPublic = z;
        this.config = langConfigResponse;
        this.owner = languageUpdatePresenter;
        this.languageVersion = languageVer$delegate;
        this.languagePrivateVersion = languagePrivateVer$delegate;
    }

    @Override
    public final void accept(Object output) {
        boolean z = this.isPublic;
        LangConfigResponse langConfigResponse = this.config;
        LanguageUpdatePresenter languageUpdatePresenter = this.owner;
        PreferenceDelegate preferenceDelegate = this.languageVersion;
        PreferenceDelegate preferenceDelegate2 = this.languagePrivateVersion;
        if (z) {
            // The version is stored before the next check runs, so that check sees the updated
            // value.
            preferenceDelegate.setValue(LanguageUpdatePresenter.$$delegatedProperties[5], langConfigResponse.getPublicLang().getVersion());
            languageUpdatePresenter.checkEnglishText(langConfigResponse, false);
            return;
        }
        LangConfig privateLang = langConfigResponse.getPrivateLang();
        // -1 is stored when the response has no private language config, as the value for that
        // case.
        int i2 = -1;
        if (privateLang != null) {
            i2 = privateLang.getVersion();
        }
        // The private version goes into delegated property 6, while the public version goes into
        // property 5.
        preferenceDelegate2.setValue(LanguageUpdatePresenter.$$delegatedProperties[6], i2);
        languageUpdatePresenter.checkAppLanguage(langConfigResponse, true);
    }
}
