/*
 * Handles three kinds of server replies, selected by kind: 0 applies a sub-device realtime status,
 * 1 finishes joining an invited home, and any other value reports a member-rights update. The four
 * fields are shared slots whose meaning depends on kind. The second constructor fixes kind at 1
 * and stores the invite bean as owner and the presenter as payload. Kind 0 notifies its view only
 * when the status is applied, while the other paths always hide loading and notify.
 */
package app.device

import app.device.mvp.HomeManagementView
import app.device.mvp.MemberRightView
import app.device.mvp.StatusListener
import app.text.Logger
import app.text.PreferenceDelegate
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.response.JoinHomeResponse
import com.lorrotor.homgar.api.http.response.RealtimeStateResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.InviteHomeBean
import io.reactivex.functions.Consumer
import app.base.BasePresenter

class StatusConsumer : Consumer<Any> {
    private val owner: Any
    private val payload: Any
    private val value: Int
    private val kind: Int

    /**
     * Used for kind 0, where payload is the sub-device mid, and for the remaining kinds, where
     * payload is a member uid and owner must be a MemberRightController.
     */
    constructor(owner: BasePresenter<*>, payload: String, value: Int, kind: Int) :
            super() {
        this.owner = owner
        this.payload = payload
        this.value = value
        this.kind = kind
    }

    constructor(inviteHomeBean: InviteHomeBean, joinType: Int, presenter: InviteHomePresenter) {
        this.owner = inviteHomeBean
        this.payload = presenter
        this.value = joinType
        this.kind = 1
    }

    override fun accept(it: Any) {
        when (kind) {
            0 -> {
                val owner = owner as SubDeviceStatusPresenter
                val mid = payload as String
                val value = value
                val it = it as Optional<*>
                Logger.logError(
                    owner.tag,
                    "$it"
                )
                val data = it.get() as RealtimeStateResponse
                // A null or empty state ignores the response, and onStatusTime is not called.
                data.state?.let { state ->
                    if (state.isNotEmpty()) {
                        with(Business) {
                            getSubDevicePanel(deviceList, mid, value, 1, 0)?.let { panel ->
                                panel.copy(
                                    statusParam = data.state
                                ).let { tempPanel ->
                                    Logger.logError(
                                        owner.tag,
                                        "statusParam ==> tempPanel:${tempPanel.statusParam}, panel:${panel.statusParam}"
                                    )
                                    // Status is applied only if the new panel's waterStateTime is
                                    // not older than the stored one. Equal timestamps still pass,
                                    // while an older reply is dropped without calling
                                    // onStatusTime.
                                    if (tempPanel.waterStateTime.timeStamp >= panel.waterStateTime.timeStamp) {
                                        // offsetTime is the server clock's lead over the device in
                                        // seconds. A reply stamped 5000 ms ahead of
                                        // System.currentTimeMillis gives 5, and one stamped 3000
                                        // ms behind gives -3.
                                        val offsetTime = (data.timestamp - System.currentTimeMillis()) / 1000
                                            setSubDeviceStatus(
                                            mid,
                                            value,
                                            data.state,
                                                offsetTime
                                        )
                                        (owner.view as? StatusListener)?.onStatusTime(data.expire)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            1 -> {
                val inviteHomeBean = owner as InviteHomeBean
                val joinType = value
                val presenter = payload as InviteHomePresenter
                val it = it as Optional<*>
                val data = it.get() as JoinHomeResponse
                var i = 0
                with(Business) {
                    // Removes every invite with the joined bean's id. After a removal i is not
                    // advanced, because the next entry has moved into slot i. For ids [A, B, B, C]
                    // with B removed, i stays at 1 through two removals and the list ends as [A,
                    // C].
                    while (true) {
                        if (i >= inviteHomeList.size) break
                        if ((inviteHomeList[i] as InviteHomeBean).id == inviteHomeBean.id) {
                            inviteHomeList.removeAt(i)
                            continue
                        }
                        i++
                    }
                    if (joinType == 1) {
                        // With joinType 1, the new hid is stored under a key built from
                        // SHARE_TARGET and UID, making that home current for this user. Other join
                        // types leave the stored choice unchanged.
                        var currentHome by PreferenceDelegate(
                            "$SHARE_TARGET-current_home_$UID",
                            ""
                        )
                        currentHome = data.hid
                    }
                }
                (presenter.view as? HomeManagementView)?.hideLoading()
                if (joinType == 1)
                    (presenter.view as? HomeManagementView)?.switchHome(inviteHomeBean.hid)
                else (presenter.view as? HomeManagementView)?.onInviteJoined()
            }

            else -> {
                // The response body is not read here; the view is only told which uid received
                // which value.
                val controller = owner as MemberRightController
                val uid = payload as String
                val value = value
                val it = it as Optional<*>
                (controller.view as? MemberRightView)?.hideLoading()
                (controller.view as? MemberRightView)?.onMemberUpdated(value, uid)
            }
        }
    }
}
