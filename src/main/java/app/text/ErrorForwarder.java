/*
 * Adapts a request failure to the caller's error callback: invoke receives the Throwable, rejects
 * null and passes it unchanged to onError. AliOssUploadTask uses it as the error path of the token
 * request.
 */
package app.text;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ErrorForwarder extends Lambda implements Function1 {
   public final Function1<Throwable, Unit> onError;

   public ErrorForwarder(Function1<? super Throwable, Unit> onError) {
      super(1);
      this.onError = (Function1<Throwable, Unit>)onError;
   }

   @Override
   public final Object invoke(Object error) {
      Throwable it = (Throwable)error;
      Intrinsics.checkNotNullParameter(it, "it");
      this.onError.invoke(it);
      return Unit.INSTANCE;
   }
}
