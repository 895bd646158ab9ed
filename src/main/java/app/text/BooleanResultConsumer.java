/*
 * RxJava error consumer that reports a failure to a ResultCallback as false plus a message. An
 * ApiException gives its display message; any other throwable gives the localized unknown-error
 * text. The throwable is neither logged nor rethrown here.
 */
package app.text;

import text.StringKey;

import com.lorrotor.homgar.api.http.exception.ApiException;

import result.ResultCallback;

import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;

public final class BooleanResultConsumer implements Consumer {
    public final int type;
    public final ResultCallback $callback;

    public BooleanResultConsumer(ResultCallback $callback, int type) {
        this.type = type;
        this.$callback = $callback;
    }

    @Override
    public final void accept(Object obj) {
        // Both branches run the same steps, so every type value behaves alike.
        switch (type) {
            case 0: {
                ResultCallback $callback = this.$callback;
                Throwable it = (Throwable) obj;
                Intrinsics.checkNotNullParameter($callback, "$callback");
                if (it instanceof ApiException) {
                    $callback.onResult(Boolean.FALSE, ((ApiException) it).getDisplayMessage());
                } else {
                    // Boolean.FALSE is the result on every path, because this consumer only ever
                    // receives errors.
                    Boolean bool = Boolean.FALSE;
                    StringKey stringKey = StringKey.UNKNOWN_ERROR;
                    $callback.onResult(bool, TextManager.Companion.getText(stringKey));
                }
                return;
            }
            default: {
                ResultCallback $callback = this.$callback;
                Throwable it = (Throwable) obj;
                Intrinsics.checkNotNullParameter($callback, "$callback");
                if (it instanceof ApiException) {
                    $callback.onResult(Boolean.FALSE, ((ApiException) it).getDisplayMessage());
                } else {
                    Boolean bool = Boolean.FALSE;
                    StringKey stringKey = StringKey.UNKNOWN_ERROR;
                    $callback.onResult(bool, TextManager.Companion.getText(stringKey));
                }
                return;
            }
        }
    }
}
