package app.device.mvp;

import app.base.BaseView;

/**
 * The member screens that change a member's right or the home's owner. Each screen answers the
 * callbacks of its own job.
 */
public interface MemberRightView extends BaseView {
    /** A member's right code was changed to right. */
    default void onMemberUpdated(int right, String uid) {
    }

    /** The owner was handed to the member with this account. */
    default void onMemberUpdated(String account) {
    }
}
