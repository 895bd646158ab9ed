package mvp;

import app.device.mvp.MemberRightView;

/**
 * The list of members the home's owner can hand the home to.
 */
public interface TransferOwnerView extends MemberRightView {
    void onTransferSuccess(String message);

    void onMessage(String msg);

    void onError(int code, String msg);

    @Override
    default void onMemberUpdated(String account) {
        onTransferSuccess(account);
    }
}
