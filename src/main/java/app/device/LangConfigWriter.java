/*
 * Plays one of three roles chosen at construction. With kind 0, accept reads a downloaded language
 * text and passes it to updateText. With any other kind from the four-argument constructor, accept
 * takes a Throwable, logs it and falls back to another language check. The three-argument
 * constructor fixes kind 2 and is used as an ObservableOnSubscribe that writes the text to a
 * per-language JSON file. owner and config are typed Object because each constructor stores
 * different types in them.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.LangConfigResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import app.text.FileUtils;
import app.text.Logger;
import app.store.TextStore;
import okhttp3.ResponseBody;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kinds 0 and 1 handle the result of a language text download, kind 2 writes the text to a file.
 */
public final class LangConfigWriter implements Consumer, ObservableOnSubscribe {
    /**
     * Fixed by the constructor. 0 takes a response body, any other value from the four-argument
     * constructor takes an error, and 2 is set only by the file-writing constructor.
     */
    public final int kind;
    /**
     * Holds either a LanguageUpdatePresenter or the text to write. config likewise holds either a
     * LangConfigResponse or a TextStore, depending on the constructor.
     */
    public final Object owner;
    public final boolean reload;
    public final Object config;
    @Override
    public final void accept(Object obj) throws IOException {
        int kind = this.kind;
        switch (kind) {
            case 0:
                LanguageUpdatePresenter languageUpdatePresenter = ((LanguageUpdatePresenter) this.owner);
                boolean reload = this.reload;
                LangConfigResponse config = (LangConfigResponse) this.config;
                ResponseBody body = (ResponseBody) obj;
                Intrinsics.checkNotNullParameter(languageUpdatePresenter, "this$0");
                Intrinsics.checkNotNullParameter(config, "$config");
                // Reads and closes the body. An empty body is passed on as an empty string.
                String text = body.string();
                if (text.length() > 0) {
                    languageUpdatePresenter.updateText(text, reload, config);
                } else {
                    languageUpdatePresenter.updateText("", reload, config);
                }

                break;
            default:
            LanguageUpdatePresenter languageUpdatePresenter2 = (LanguageUpdatePresenter) this.owner;
            boolean reload2 = this.reload;
            LangConfigResponse config2 = (LangConfigResponse) this.config;
            Throwable throwable = (Throwable) obj;
            Intrinsics.checkNotNullParameter(languageUpdatePresenter2, "this$0");
            Intrinsics.checkNotNullParameter(config2, "$config");
            // ApiException goes through the EventMsgFactory logger and any other throwable through
            // MiscUtils. Both log under the presenter's tag.
            if (throwable instanceof ApiException) {
                EventMsgFactory.logApiException((ApiException) throwable, Logger.instance, languageUpdatePresenter2.tag);
            } else {
                MiscUtils.logThrowable(throwable, Logger.instance, languageUpdatePresenter2.tag);
            }

            // After a failure, reload true re-runs checkEnglishText with false. Reload false runs
            // checkAppLanguage with true.
            if (reload2) {
                languageUpdatePresenter2.checkEnglishText(config2, false);
            } else {
                languageUpdatePresenter2.checkAppLanguage(config2, true);
            }

        }

    }

    /**
     * Used by kind 2. The text is held in owner and the TextStore in config. The result is
     * reported through it.onNext(true) on success or it.onError(e) on failure.
     */
    @Override
    public final void subscribe(ObservableEmitter it) throws IOException {
            boolean reload = this.reload;
            TextStore holder = (TextStore) this.config;
            String text = (String) this.owner;

        Intrinsics.checkNotNullParameter(text, "$text");
        Intrinsics.checkNotNullParameter(holder, "this$0");

        OutputStreamWriter osw = null;
        try {
            FileOutputStream fileOutputStream;
            String fn;
            // The reload flag picks the file name. For a language value "de", true writes
            // text_de.json and false writes text_de_private.json.
            if (reload) {
                fn = "text_" + Business.INSTANCE.getLanguage() + ".json";
            } else {
                fn = "text_" + Business.INSTANCE.getLanguage() + "_private.json";
            }
            String dir = FileUtils.getLanguageDir();
            // No separator is inserted. The path is formed as intended only if getLanguageDir ends
            // with one.
            File file = new File(dir + fn);
            // FileOutputStream truncates any existing file, so each write replaces the previous
            // text.
            fileOutputStream = new FileOutputStream(file);
            // The writer uses the platform default charset, because no charset is passed.
            osw = new OutputStreamWriter(fileOutputStream);
            osw.write(text);
            osw.flush();
            // onNext(true) is emitted only after the write and flush have both succeeded.
            it.onNext(true);
        } catch (Exception e) {
            // Any failure while opening or writing is logged under the TextStore's tag and then
            // forwarded to onError, so subscribers see it instead of a value.
            Logger.instance.logError((String) holder.tag, e.getMessage());
            it.onError(e);
        } finally {
            if (osw != null) {
                // close runs on both success and failure paths. It can itself throw the
                // IOException that subscribe declares.
                osw.close();
            }
        }

    }

    public LangConfigWriter(final boolean reload, final String text, final TextStore holder) {
        this.kind = 2;
        this.reload = reload;
        this.owner = text;
        this.config = holder;
    }

    /**
     * Used for kinds 0 and non-zero error handling. Passing 2 here would make accept take the
     * error path.
     */
    public LangConfigWriter(final LanguageUpdatePresenter owner, final boolean reload, final LangConfigResponse config, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.reload = reload;
        this.config = config;
    }
}
