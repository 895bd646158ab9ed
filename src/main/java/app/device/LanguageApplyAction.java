/*
 * Wraps a deferred call as a no-argument Kotlin function: invoking it passes the stored
 * LanguageBean to the stored LanguagePresenter's reportLanguage and returns Unit, so it can be
 * handed to code that expects a Function0.
 */
package app.device;

import com.lorrotor.homgar.bean.LanguageBean;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class LanguageApplyAction extends Lambda implements Function0 {
    public final LanguagePresenter owner;
    public final LanguageBean language;

    public LanguageApplyAction(LanguagePresenter languagePresenter, LanguageBean languageBean) {
        super(0);
        this.owner = languagePresenter;
        this.language = languageBean;
    }

    @Override // function.Function0
    public final Object invoke() {
        LanguagePresenter presenter = this.owner;
        LanguageBean language = this.language;
        presenter.reportLanguage(language);
        return Unit.INSTANCE;
    }
}
