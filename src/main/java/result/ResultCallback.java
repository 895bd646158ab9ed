package result;

/**
 * Told whether a request succeeded, with the text to show when it did not.
 */
public interface ResultCallback {
    void onResult(Boolean success, String message);
}
