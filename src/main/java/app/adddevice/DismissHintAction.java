/*
 * Shared do-nothing dialog callback: invoke ignores its argument and returns Kotlin Unit, so it
 * can fill a one-argument function slot.
 */
package app.adddevice;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class DismissHintAction extends Lambda implements Function1 {
    public static final DismissHintAction instance = new DismissHintAction();

    public DismissHintAction() {
        super(1);
    }

    @Override
    public final Object invoke(Object dialog) {
        return Unit.INSTANCE;
    }
}
