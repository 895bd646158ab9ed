package app.device.mvp;

import app.base.BaseView;

/**
 * What HomgarRepo reports to its screen.
 */
public interface RepoView extends BaseView {
    /** Shows the text the way every screen shows a failed request. */
    default void showMessage(String message) {
        showError(message);
    }

    /** The screen's flow goes back to step (1 is the start after a failed request). */
    default void onStep(int step) {
    }

    /** The newest firmware the server offers (empty when none) and its file's address. */
    void onVersionReceived(String version, String filePath);

    /** The firmware file could not be had (1: the file is empty, 2: no file address). */
    void onUpgradeFailed(int code);

    /** The firmware file is stored: the upgrade goes to the device. */
    void startUpgrade();
}
