package app.device.mvp

import app.base.BaseView

/**
 * The callbacks of InviteMemberFragment, SpInviteMemberFragment for its presenter.
 */
interface InviteMemberView : BaseView {
    fun onInviteSuccess() {
    }
}
