package app.text;

/**
 * Passes each Throwable to $onFailure and always returns fi.m_2.a.
 */
public final class ErrorCallbackAdapter extends qi.j_2 implements pi.l_2 {
    public final pi.l_2<Throwable, fi.m_2> $onFailure;

    public ErrorCallbackAdapter(pi.l_2<? super Throwable, fi.m_2> $onFailure2) {
        super(1);
        this.$onFailure = (pi.l_2<Throwable, fi.m_2>) $onFailure2;
    }

    @Override
    public final Object invoke(Object o) {
        Throwable it = (Throwable) o;
        this.$onFailure.invoke(it);
        return fi.m_2.a;
    }
}
