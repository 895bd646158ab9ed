package contract;

import app.base.BaseView;

/**
 * The screens that add a sub-device to a gateway: the guide that starts the gateway's search and
 * the screen that waits for the device. Each answers the callbacks of its own step.
 */
public interface AddChildDeviceView extends BaseView {
    /** The gateway searches for the sub-device for time seconds. */
    default void navigateToAddChild(int time) {
    }

    default void onDeviceInfo(String mid, String name) {
    }

    default void onDeviceEvent() {
    }

    default void onTimeout() {
    }

    /** A replaced sub-device reports under its new ids. */
    default void onReplaceResult(String onlineDataSid, String newDid) {
    }

    /** The search stopped (0) or runs (1). */
    default void onStateChanged(int state) {
    }
}
