package contract;

import app.base.BaseView;

/**
 * A device's panel style screen (text colour, transparency and background picture). The style
 * screens name the same callbacks differently; each first-named callback hands on to its twin.
 */
public interface StyleView extends BaseView {
    /** A custom background picture was uploaded (its id and address). */
    default void onBackgroundChosen(String fileId, String filePath) {
        onImageSelected(fileId, filePath);
    }

    /** The style was stored: the screen drops a background picture it no longer uses, then closes. */
    default void selectBackgroundFromStyle() {
        ensureBackgroundLoaded();
    }

    /** The unused background picture was removed: the screen closes. */
    default void onPageExit() {
        onCancelled();
    }

    /** A request failed: the screen closes. */
    default void onPageBack() {
        onLoadFailed();
    }

    default void onImageSelected(String fileId, String filePath) {
    }

    default void ensureBackgroundLoaded() {
    }

    default void onCancelled() {
    }

    default void onLoadFailed() {
    }
}
