/*
 * Adapts a failure callback to the one-argument function that AliUploadHandler passes to
 * OssUploadHelper.fetchAliyunToken as its error callback.
 */
package app.text;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Passes each Throwable to $onFailure and always returns Unit.INSTANCE.
 */
public final class ErrorCallbackAdapter extends Lambda implements Function1 {
    public final Function1<Throwable, Unit> $onFailure;

    public ErrorCallbackAdapter(Function1<? super Throwable, Unit> $onFailure2) {
        super(1);
        // The unchecked cast only narrows the generic type; because of erasure nothing is checked
        // at runtime.
        this.$onFailure = (Function1<Throwable, Unit>) $onFailure2;
    }

    @Override
    public final Object invoke(Object o) {
        Throwable it = (Throwable) o;
        this.$onFailure.invoke(it);
        return Unit.INSTANCE;
    }
}
