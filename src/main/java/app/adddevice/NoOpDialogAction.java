/*
 * Stateless dialog callback whose single shared instance ignores the dialog and returns Kotlin
 * Unit, for callers that need a function but no action.
 */
package app.adddevice;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NoOpDialogAction extends Lambda implements Function1 {
    public static final NoOpDialogAction instance = new NoOpDialogAction();

    public NoOpDialogAction() {
        super(1);
    }

    @Override
    public final Object invoke(Object dialog) {
        return Unit.INSTANCE;
    }
}
