package app.text;

/**
 * Passes the throwable unchanged to onError. This lets a typed error callback be used as an
 * untyped function.
 */
public final class ErrorForwarder extends qi.j_2 implements pi.l_2 {
   public final pi.l_2<Throwable, fi.m_2> onError;

   public ErrorForwarder(pi.l_2<? super Throwable, fi.m_2> onError) {
      super(1);
      this.onError = (pi.l_2<Throwable, fi.m_2>)onError;
   }

   @Override
   public final Object invoke(Object error) {
      Throwable it = (Throwable)error;
      qi.i_2.f(it, "it");
      this.onError.invoke(it);
      return fi.m_2.a;
   }
}
