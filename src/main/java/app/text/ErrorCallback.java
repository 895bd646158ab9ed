/*
 * Kotlin one-argument function that passes a non-null Throwable to the wrapped onError function
 * and returns Unit. A null argument fails the parameter check before onError runs.
 */
package app.text;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ErrorCallback extends Lambda implements Function1 {
    public final Function1<Throwable, Unit> $onError;

    public ErrorCallback(Function1<? super Throwable, Unit> function1) {
        super(1);
        this.$onError = (Function1<Throwable, Unit>) function1;
    }

    @Override
    public final Object invoke(Object obj) {
        Throwable it = (Throwable) obj;
        Intrinsics.checkNotNullParameter(it, "it");
        this.$onError.invoke(it);
        return Unit.INSTANCE;
    }
}
