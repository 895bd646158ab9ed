/*
 * Runs a stored no-argument callback when invoked, as a zero-arity Kotlin Lambda returning Unit.
 */
package app.text;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RefreshCallback extends Lambda implements Function0 {
    public final Function0<Unit> callback;

    @Override
    public final Object invoke() {
        // Any exception from the wrapped callback propagates and skips the Unit return.
        callback.invoke();
        return Unit.INSTANCE;
    }

    public RefreshCallback(Function0<Unit> callback) {
        super(0);
        this.callback = callback;
    }
}
