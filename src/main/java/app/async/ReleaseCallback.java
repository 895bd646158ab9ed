package app.async;

/**
 * Told with the result when a surface is released.
 */
public interface ReleaseCallback {
    void accept(Object result);
}
