package app.device

import app.base.BasePresenter
import app.device.mvp.MemberRightView
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.base.Optional
import io.reactivex.disposables.Disposable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import presenter.showRequestError

/**
 * The member settings and owner transfer screens' presenter: changes a member's right in the home
 * being edited. The screens send the delete and transfer requests through client themselves.
 */
class MemberRightController : BasePresenter<MemberRightView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    /** right 1 lets the member manage the home, 0 takes that away. */
    fun setMemberRight(right: Int, uid: String): Disposable {
        view?.showLoading()
        val json = JSONObject()
        json.put("hid", Business.mSettingHome?.hid)
        json.put("uid", uid)
        json.put("rightCode", right)
        val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        return client.setMemberRight(body).configuration()
            .`as`(view!!.bindAutoDispose<Optional<Any>>())
            .subscribe({
                view?.hideLoading()
                view?.onMemberUpdated(right, uid)
            }, { throwable -> showRequestError(throwable) })
    }
}
