/*
 * Wraps a Throwable callback as an untyped one-argument Kotlin function: invoke casts its
 * argument, passes it on and returns Unit.
 */
package app.text;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ThrowableConsumer extends Lambda implements Function1 {
   public final Function1<Throwable, Unit> callback;

   public ThrowableConsumer(Function1<? super Throwable, Unit> callback) {
      super(1);
      this.callback = (Function1<Throwable, Unit>)callback;
   }

   @Override
   public final Object invoke(Object obj) {
      Throwable throwable = (Throwable)obj;
      // A null argument is rejected here before the callback runs, and a non-Throwable argument
      // already fails the cast above.
      Intrinsics.checkNotNullParameter(throwable, "it");
      this.callback.invoke(throwable);
      return Unit.INSTANCE;
   }
}
