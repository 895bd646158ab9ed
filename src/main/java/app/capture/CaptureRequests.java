package app.capture;

import app.async.ProcessingFuture;
import app.handler.SessionConfig;

/**
 * Holder for the request parameter type; it keeps no state of its own.
 */
public final class CaptureRequests
{
    // Parameters for building a process request.
    public abstract static class RequestParams
    {
        /** Returns the config used in the request. */
        public abstract SessionConfig.Config getConfig();

        /** Returns the byte payload of the request. */
        public abstract ProcessingFuture<byte[]> getBytesFuture();
    }
}
