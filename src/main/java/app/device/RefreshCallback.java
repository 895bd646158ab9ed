package app.device;

import app.device.mvp.LanguageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * No-argument function that tells the LanguagePresenter's view, if one is attached, that the
 * reported language's texts are loaded, and returns Unit.
 */
public final class RefreshCallback extends Lambda<Unit> implements Function0<Unit> {
    public final LanguagePresenter this$0;

    public RefreshCallback(LanguagePresenter languagePresenter) {
        super(0);
        this.this$0 = languagePresenter;
    }

    @Override
    public final Unit invoke() {
        LanguageView languageView = (LanguageView) this.this$0.view;
        if (languageView != null) {
            languageView.onLanguageChanged();
        }
        return Unit.INSTANCE;
    }
}
