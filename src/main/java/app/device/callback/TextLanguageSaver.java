/*
 * Writes English language text to a JSON file as an RxJava source, and handles a failed language
 * request as a consumer. subscribe always uses the language code en, choosing text_en.json for
 * public files and text_en_private.json otherwise, then emits TRUE or logs and emits the error.
 * accept logs the error with the presenter's tag, then rechecks the app language for public files
 * or tells the attached view the language is ready for private ones.
 */
package app.device.callback;

import com.lorrotor.homgar.api.http.response.LangConfigResponse;

import app.ui.UiView;

import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import app.device.LanguageUpdatePresenter;

import app.text.FileUtils;
import app.text.Logger;

import kotlin.jvm.internal.Intrinsics;

import app.store.TextStore;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;
import kotlin.reflect.KProperty;

// Serves two callbacks; the captured values depend on the constructor used.
public final class TextLanguageSaver implements ObservableOnSubscribe, Consumer {
    /**
     * Holds the presenter for accept or the text for subscribe; capturedSecond holds the config or
     * the TextStore owner in the same way.
     */
    public final Object capturedFirst;
    public final boolean publicFile;
    public final Object capturedSecond;

    /**
     * Used for accept; the Consumer must then receive a Throwable, since accept casts its argument
     * to one.
     */
    public TextLanguageSaver(LanguageUpdatePresenter presenter, boolean publicFile, LangConfigResponse config) {
        this.capturedFirst = presenter;
        this.publicFile = publicFile;
        this.capturedSecond = config;
    }

    public TextLanguageSaver(boolean publicFile, String text, TextStore owner) {
        this.publicFile = publicFile;
        this.capturedFirst = text;
        this.capturedSecond = owner;
    }

    @Override
    public final void subscribe(ObservableEmitter emitter) throws IOException {
        boolean z = this.publicFile;
        // subscribe needs the text-and-owner constructor; on an instance built for accept these
        // casts fail before the null checks.
        String text = (String) this.capturedFirst;
        TextStore owner = (TextStore) this.capturedSecond;
        Intrinsics.checkNotNullParameter(text, "$text");
        Intrinsics.checkNotNullParameter(owner, "this$0");
        OutputStreamWriter writer = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("text_");
            sb.append("en");
            sb.append(z ? ".json" : "_private.json");
            File file = new File(FileUtils.getLanguageDir() + sb.toString());
            FileOutputStream out = new FileOutputStream(file);
            writer = new OutputStreamWriter(out);
            writer.write(text);
            writer.flush();
            emitter.onNext(Boolean.TRUE);
        } catch (Exception e) {
            Logger.logError((String) owner.tag, e.getMessage());
            emitter.onError(e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    @Override
    public final void accept(Object o) {
        LanguageUpdatePresenter presenter = (LanguageUpdatePresenter) this.capturedFirst;
        boolean isPublic = this.publicFile;
        LangConfigResponse config = (LangConfigResponse) this.capturedSecond;
        Throwable error = (Throwable) o;
        KProperty<Object>[] properties = LanguageUpdatePresenter.$$delegatedProperties;
        Intrinsics.checkNotNullParameter(presenter, "this$0");
        Intrinsics.checkNotNullParameter(config, "$config");
        Logger.logError(presenter.tag, error.getMessage());
        if (isPublic) {
            presenter.checkAppLanguage(config, false);
            return;
        }
        UiView view = presenter.view;
        // With no view attached, a private-file failure ends after logging.
        if (view != null) {
            view.onLanguageReady();
        }
    }
}
