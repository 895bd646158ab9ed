/*
 * Error callback for one step of a sequential log upload on LogService. It logs the Throwable
 * under the service's tag, through EventMsgFactory for an ApiException and MiscUtils otherwise,
 * then calls uploadLogFile with the next index, so one failure does not stop the remaining
 * uploads.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.service.LogService;

import kotlin.Unit;

import java.util.ArrayList;

import app.text.Logger;

import app.dialog.MiscUtils;

import app.dispatch2.EventMsgFactory;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class ErrorLogChain extends Lambda implements Function1 {
    public final int $index;
    public final ArrayList<String> $urls;
    public final LogService this$0;

    public ErrorLogChain(int index, LogService logService, ArrayList<String> arrayList) {
        super(1);
        this.this$0 = logService;
        this.$index = index;
        this.$urls = arrayList;
    }

    @Override
    public final Object invoke(Object obj) {
        Throwable th = (Throwable) obj;
        if (th instanceof ApiException) {
            EventMsgFactory.logApiException((ApiException) th, Logger.instance, this.this$0.tag);
        } else {
            MiscUtils.logThrowable(th, Logger.instance, this.this$0.tag);
        }
        // With three URLs and index 2, i becomes 3 and the chain ends.
        int i = this.$index + 1;
        if (i < this.$urls.size()) {
            this.this$0.uploadLogFile(i, this.$urls);
        }
        return Unit.INSTANCE;
    }
}
