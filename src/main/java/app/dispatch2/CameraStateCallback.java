package app.dispatch2;

/**
 * callback is always null here, so all three methods do nothing.
 */
public final class CameraStateCallback extends y.n_2 {
    public final a1.b_2.a_2 callback;

    public CameraStateCallback() {
        this.callback = null;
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
            completer.b(result);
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
