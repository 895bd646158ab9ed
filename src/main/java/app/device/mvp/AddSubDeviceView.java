package app.device.mvp;

import app.base.BaseView;

/**
 * The screen that waits for a new sub-device to join its gateway; AddSubDevicePresenter cancels the
 * gateway's search for it.
 */
public interface AddSubDeviceView extends BaseView {
    /** resetParam found nothing to clear (AddSubDeviceFragment, the one screen, never resets). */ default void onResetFailed(String mid, String did) {}
    /** The search was cancelled; the screen has already left. */
    default void onSuccess() {
    }
}
