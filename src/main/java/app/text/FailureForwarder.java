package app.text;

import app.device3.ErrorLogChain;

/**
 * Passes the throwable unchanged to onError.
 */
public final class FailureForwarder extends qi.j_2 implements pi.l_2 {
   public final pi.l_2<Throwable, fi.m_2> onError;

   public FailureForwarder(ErrorLogChain onError) {
      super(1);
      this.onError = onError;
   }

   @Override
   public final Object invoke(Object error) {
      Throwable it = (Throwable)error;
      qi.i_2.f(it, "it");
      this.onError.invoke(it);
      return fi.m_2.a;
   }
}
