/*
 * Writes a language's text to a JSON file as an RxJava source, and handles a downloaded language
 * body as a consumer. subscribe builds the file name from text_, the language and a public or
 * private suffix under FileUtils.getLanguageDir(), writes the captured text and emits TRUE, or on
 * failure logs with the owner's tag and emits the error. accept reads the response body and hands
 * non-empty content to the presenter for saving; an empty body falls back to syncLanguage for
 * public files or reportLanguage for private ones.
 */
package app.device.callback;

import app.store.TextStore;

import com.lorrotor.homgar.api.http.response.LangConfigResponse;
import com.lorrotor.homgar.bean.LanguageBean;

import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import app.device.LanguagePresenter;

import app.text.FileUtils;
import app.text.Logger;

import okhttp3.ResponseBody;

import kotlin.jvm.internal.Intrinsics;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;
import kotlin.reflect.KProperty;

// Serves two callbacks; the captured values depend on the constructor used.
public final class LanguageConfigSaver implements ObservableOnSubscribe, Consumer {
    /**
     * d() casts these to String, String and TextStore, and accept() casts them to the presenter, bean
     * and config, so each instance works only with the method matching its constructor.
     */
    public final Object capturedFirst;
    public final Object capturedSecond;
    public final boolean publicFile;
    public final Object capturedThird;

    /**
     * Used for accept; publicFile is passed on to the presenter as isPublic when content is saved.
     */
    public LanguageConfigSaver(LanguagePresenter presenter, LanguageBean languageBean, boolean publicFile, LangConfigResponse config) {
        this.capturedFirst = presenter;
        this.capturedSecond = languageBean;
        this.publicFile = publicFile;
        this.capturedThird = config;
    }

    /**
     * Used for subscribe: lang and text name and fill the file, and owner supplies the log tag.
     */
    public LanguageConfigSaver(boolean publicFile, String lang, String text, TextStore owner) {
        this.publicFile = publicFile;
        this.capturedFirst = lang;
        this.capturedSecond = text;
        this.capturedThird = owner;
    }

    @Override
    public final void subscribe(ObservableEmitter emitter) throws IOException {
        boolean z = this.publicFile;
        String lang = (String) this.capturedFirst;
        String text = (String) this.capturedSecond;
        TextStore owner = (TextStore) this.capturedThird;
        Intrinsics.checkNotNullParameter(lang, "$lang");
        Intrinsics.checkNotNullParameter(text, "$text");
        Intrinsics.checkNotNullParameter(owner, "this$0");
        OutputStreamWriter writer = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("text_");
            sb.append(lang);
            // For lang "de", true gives "text_de.json" and false gives "text_de_private.json".
            sb.append(z ? ".json" : "_private.json");
            // No separator is inserted, so the name is appended directly to the string
            // getLanguageDir returns.
            File file = new File(FileUtils.getLanguageDir() + sb.toString());
            FileOutputStream out = new FileOutputStream(file);
            writer = new OutputStreamWriter(out);
            writer.write(text);
            writer.flush();
            // TRUE is emitted only after flush succeeds; an exception from opening, writing or
            // flushing skips it and goes to onError instead.
            emitter.onNext(Boolean.TRUE);
        } catch (Exception e) {
            Logger.logError((String) owner.tag, e.getMessage());
            emitter.onError(e);
        } finally {
            // writer is still null if opening the file failed; a close that throws an IOException
            // leaves subscribe through its throws clause.
            if (writer != null) {
                writer.close();
            }
        }
    }

    @Override
    public final void accept(Object o) throws Exception {
        LanguagePresenter presenter = (LanguagePresenter) this.capturedFirst;
        LanguageBean languageBean = (LanguageBean) this.capturedSecond;
        boolean isPublic = this.publicFile;
        LangConfigResponse config = (LangConfigResponse) this.capturedThird;
        ResponseBody body = (ResponseBody) o;
        KProperty<Object>[] properties = LanguagePresenter.delegatedProperties;
        Intrinsics.checkNotNullParameter(presenter, "this$0");
        Intrinsics.checkNotNullParameter(languageBean, "$languageBean");
        Intrinsics.checkNotNullParameter(config, "$config");
        // string() reads the whole body at once; an empty body selects one of the two fallbacks
        // below.
        String content = body.string();
        if (content.length() > 0) {
            presenter.saveLanguageText(languageBean, content, isPublic, config);
        } else if (isPublic) {
            presenter.syncLanguage(languageBean, config, false);
        } else {
            presenter.reportLanguage(languageBean);
        }
    }
}
