/*
 * Adapts a no-argument Kotlin callback into a Kotlin Lambda whose invoke runs it and yields Unit.
 */
package app.text;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class InitCallback extends Lambda implements Function0 {
    public final Function0<Unit> callback;

    @Override
    public final Object invoke() {
        callback.invoke();
        return Unit.INSTANCE;
    }

    public InitCallback(Function0<Unit> callback) {
        // Arity zero matches the no-argument invoke.
        super(0);
        this.callback = callback;
    }
}
