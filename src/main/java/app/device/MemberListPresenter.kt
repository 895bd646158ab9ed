package app.device

import app.base.BasePresenter
import app.device.mvp.MemberView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.Member
import presenter.showRequestError

/**
 * Loads the members of the home being edited (Business.mSettingHome).
 */
class MemberListPresenter : BasePresenter<MemberView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /**
     * isFirst shows the loading indicator; the later silent refreshes (after a member changes)
     * leave the list on screen while they run.
     */
    fun refreshMembers(isFirst: Boolean) {
        if (isFirst) {
            view?.showLoading()
        }
        client.getMemberList(Business.mSettingHome?.hid ?: "").configuration()
            .`as`(view!!.bindAutoDispose<Optional<ArrayList<Member>>>())
            .subscribe({ optional ->
                view?.hideLoading()
                view?.onMembers(optional.get() ?: ArrayList())
            }, { throwable -> showRequestError(throwable) })
    }
}
