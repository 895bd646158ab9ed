/*
 * Counterpart of ErrorLogChain that receives a String: it logs the URL at debug level under
 * LogService's tag, then calls uploadLogFile with the next index while one remains, so uploads run
 * one at a time.
 */
package app.device;

import com.lorrotor.homgar.service.LogService;

import kotlin.Unit;

import java.util.ArrayList;

import app.text.Logger;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class UrlLogChain extends Lambda implements Function1 {
    public final int $index;
    public final ArrayList<String> $urls;
    public final LogService this$0;

    public UrlLogChain(int index, LogService logService, ArrayList<String> arrayList) {
        super(1);
        this.this$0 = logService;
        this.$index = index;
        this.$urls = arrayList;
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Logger.debug(this.this$0.tag, "url->" + str);
        // For index 0 and two URLs, i is 1 and the second upload starts; at index 1, i equals the
        // size and the chain ends.
        int i = this.$index + 1;
        if (i < this.$urls.size()) {
            this.this$0.uploadLogFile(i, this.$urls);
        }
        return Unit.INSTANCE;
    }
}
