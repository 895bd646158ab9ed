package app.text;

/**
 * Passes each Throwable to $onError and always returns fi.m_2.a.
 */
public final class ThrowableCallbackWrapper extends qi.j_2 implements pi.l_2 {
    public final pi.l_2<Throwable, fi.m_2> $onError;

    public ThrowableCallbackWrapper(ErrorCallback $onError2) {
        super(1);
        this.$onError = $onError2;
    }

    @Override
    public final Object invoke(Object o) {
        Throwable it = (Throwable) o;
        this.$onError.invoke(it);
        return fi.m_2.a;
    }
}
