/*
 * Turns a session holder into a Transform whose apply ignores its input and submits a new
 * CameraSessions.Completion to the holder's CaptureManager. It returns that completion's future to
 * the caller.
 */
package app.dispatch2;

import events.EventCatalog.Event;
import app.future.ResultFuture;
import app.futures.Transform;

import java.util.Set;

public final class CaptureTransform implements Transform {
    public final CameraSessions.SessionHolder source;

    @Override
    public final ResultFuture apply(Object obj) {
        Void voidR = (Void) obj;
        CameraSessions.SessionHolder sessionHolder = this.source;
        // TIMEOUT_MS is read as a static constant, so every completion built here gets the same
        // timeout whichever holder is the source.
        long timeoutMs = CameraSessions.SessionHolder.TIMEOUT_MS;
        CaptureManager captureManager = sessionHolder.manager;
        EventMsgFactory eventMsgFactory = new EventMsgFactory();
        Set<Event> set = CameraSessions.EVENTS;
        CameraSessions.Completion completion = new CameraSessions.Completion(timeoutMs, eventMsgFactory);
        // The completion is handed to the manager before its future is returned, so the caller
        // gets the future of work already passed on.
        captureManager.submit(completion);
        return completion.future;
    }

    public CaptureTransform(CameraSessions.SessionHolder sessionHolder) {
        this.source = sessionHolder;
    }
}
