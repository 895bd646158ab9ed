/*
 * Timeout callback for a capture timer that, when it still matches the timer's current generation,
 * clears the pending flag, cancels the stored timeout future and completes any waiting completer
 * with new Defaults(false).
 */
package app.dispatch2;

import java.util.concurrent.Future;

import futures.CompleterSource;
import app.util.Defaults;

public final class TimeoutCanceller implements Runnable {
    public final CaptureTimer session;
    public final long token;

    public TimeoutCanceller(CaptureTimer session, long token) {
        this.session = session;
        this.token = token;
    }

    @Override
    public final void run() {
        CaptureTimer session = this.session;
        // A stale task does nothing: with token 3 and generation already at 4, the timer's state
        // is left untouched.
        if (this.token == session.generation) {
            session.pending = false;
            Future<?> future = session.timeoutFuture;
            if (future != null) {
                future.cancel(true);
                session.timeoutFuture = null;
            }
            CompleterSource.ResultCompleter<Defaults> completer = session.completer;
            if (completer != null) {
                completer.complete(new Defaults(false));
                session.completer = null;
            }
        }
    }
}
