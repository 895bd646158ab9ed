/*
 * Wraps a Throwable callback as a one-argument function object, so it can be passed wherever a
 * Function1 is expected.
 */
package app.text;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Passes each Throwable to $onError and always returns Unit.INSTANCE.
 */
public final class ThrowableCallbackWrapper extends Lambda implements Function1 {
    public final Function1<Throwable, Unit> $onError;

    public ThrowableCallbackWrapper(Function1<Throwable, Unit> $onError2) {
        super(1);
        this.$onError = $onError2;
    }

    @Override
    public final Object invoke(Object o) {
        // An argument that is not a Throwable fails this cast with ClassCastException before
        // $onError runs.
        Throwable it = (Throwable) o;
        this.$onError.invoke(it);
        return Unit.INSTANCE;
    }
}
