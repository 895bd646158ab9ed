package app.event;

/**
 * Told when an event session starts and stops.
 */
public interface EventObserver {
    void onStart(EventSession eventSession);

    void onStop(EventSession eventSession);
}
