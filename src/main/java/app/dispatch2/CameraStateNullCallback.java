package app.dispatch2;

/**
 * A null completer turns every method into a no-op.
 */
public final class CameraStateNullCallback extends y.n_2 {
    public final a1.b_2.a_2 callback;

    public CameraStateNullCallback(a1.b_2.a_2 completer) {
        this.callback = completer;
    }

    @Override
    public final void a() {
        a1.b_2.a_2 completer = this.callback;
        if (completer != null) {
            completer.d(new v.l_2.a_2("Camera is closed"));
        }
    }

    @Override
    public final void b(y.s_2 result) {
        a1.b_2.a_2 completer = this.callback;
        if (completer != null) {
            // This completes with null; the y.s_2 result is discarded.
            completer.b(null);
        }
    }

    @Override
    public final void c(oa.w_2 failure) {
        a1.b_2.a_2 completer = this.callback;
        if (completer != null) {
            completer.d(new y.x_2.b_2());
        }
    }
}
