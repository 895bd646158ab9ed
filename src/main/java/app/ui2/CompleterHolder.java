package app.ui2;

/**
 * Mutable holder for a completer; the field stays null until it is assigned.
 */
public final class CompleterHolder<T> {
    public v1.c<a1.b_2.a_2<Void>, T> completer;
}
