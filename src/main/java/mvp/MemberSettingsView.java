package mvp;

import app.device.mvp.MemberRightView;

/**
 * The settings of one member: their right, owner transfer and removal.
 */
public interface MemberSettingsView extends MemberRightView {
    void onTransferOwner(String account);

    void onRightChanged(int right, String uid);

    void onMemberDeleted(String uid);

    @Override
    default void onMemberUpdated(int right, String uid) {
        onRightChanged(right, uid);
    }

    @Override
    default void onMemberUpdated(String account) {
        onTransferOwner(account);
    }
}
