/*
 * Passes a received Throwable, after a non-null check, straight to the wrapped onError and returns
 * Unit; unlike ErrorForwarder, its constructor takes exactly Function1<Throwable, Unit>.
 */
package app.text;

import app.device.ErrorLogChain;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FailureForwarder extends Lambda implements Function1 {
   public final Function1<Throwable, Unit> onError;

   public FailureForwarder(Function1<Throwable, Unit> onError) {
      super(1);
      this.onError = onError;
   }

   @Override
   public final Object invoke(Object error) {
      Throwable it = (Throwable)error;
      Intrinsics.checkNotNullParameter(it, "it");
      this.onError.invoke(it);
      return Unit.INSTANCE;
   }
}
