package app.ui2;

import app.handler.q_2;

import y.a0_2;
import y.n_2;
import y.s_2;

public final class CompletingCaptureCallback extends n_2 {
    public final a1.b_2.a_2 completer;
    public final q_2 session;

    public CompletingCaptureCallback(a1.b_2.a_2 completer, q_2 session) {
        this.completer = completer;
        this.session = session;
    }

    /**
     * Completes with null on the first result, then passes itself to the session's p().
     */
    @Override
    public final void b(s_2 result) {
        this.completer.b(null);
        ((a0_2) this.session).p(this);
    }
}
