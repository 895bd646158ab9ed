package app.event;

/** What an EventObserver is handed when it starts; it releases the session when done with it. */
public interface EventSession {
    void release();
}
