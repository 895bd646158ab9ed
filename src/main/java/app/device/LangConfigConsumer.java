/*
 * RxJava consumer that reads a downloaded language text body in full and hands it, with the
 * captured reload flag and config, to LanguageUpdatePresenter.updateEnglishText.
 */
package app.device;

import com.lorrotor.homgar.api.http.response.LangConfigResponse;

import java.io.IOException;

import okhttp3.ResponseBody;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class LangConfigConsumer implements Consumer {
    public final LanguageUpdatePresenter owner;
    public final boolean reload;
    public final LangConfigResponse config;
    @Override
    public final void accept(Object obj) throws IOException {
        LanguageUpdatePresenter owner = this.owner;
        boolean reload = this.reload;
        LangConfigResponse config = this.config;
        ResponseBody response = (ResponseBody)obj;

        Intrinsics.checkNotNullParameter(owner, "this$0");
        Intrinsics.checkNotNullParameter(config, "$config");

        // string() reads and closes the whole body, and can throw the IOException that accept
        // declares. An empty body reaches updateEnglishText as an empty string.
        String responseText = response.string();

        if (responseText.length() > 0) {
            owner.updateEnglishText(responseText, reload, config);
        } else {
            owner.updateEnglishText("", reload, config);
        }
    }

    public LangConfigConsumer(final LanguageUpdatePresenter owner, final boolean reload, final LangConfigResponse config) {
        this.owner = owner;
        this.reload = reload;
        this.config = config;
    }

}
