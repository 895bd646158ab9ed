package app.tasks;

/**
 * Told when an image download starts.
 */
public interface DownloadCallback {
    void notifyStart();
}
