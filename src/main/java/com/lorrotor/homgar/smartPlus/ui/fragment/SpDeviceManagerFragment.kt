/*
 * Shows every device returned by Business.getAllDeviceBeans in a list, or a placeholder when that
 * list is empty, and lets the user delete a device once they confirm a dialog. A device whose
 * channel equals DEFAULT_VALUE is deleted through the presenter client's deleteDevice call, with a
 * JSON body that holds only its mid. Any other device needs a main device, and a request built by
 * Business.getSubDeviceDeleteSubRequest, before deleteSubDevice is called. Loading is shown before
 * either request, and the responses go to the presenter's consumer classes. Device changes and
 * UPDATE_HOME_FRAGMENT events each schedule a DeviceListRefresher 200 ms later.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.device.ServicePresenter
import app.device.SubDeviceUpdateConsumer
import app.device.mvp.ServiceView
import app.dialog.MiscUtils
import app.devicedata.SubDeviceInfo
import app.dispatch2.CallbackDispatcher
import app.dispatch2.PresenterConsumer
import app.dispatch2.RequestResultCallback
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder
import app.ui.adapter.DeviceListAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.ui.listeners.DeviceListRefresher
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.request.DeleteSubDeviceInfo
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.widget.HGImageButton
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * The fragment is the ServiceView of its own ServicePresenter, which initView creates and links
 * before the delete listener can read mPresenter.
 */
class SpDeviceManagerFragment : BaseMvpFragment<ServicePresenter>(), ServiceView {

    lateinit var rvList : RecyclerView
    lateinit var adapter: DeviceListAdapter
    lateinit var btnBack: HGImageButton
    lateinit var clDefalutView: LinearLayout
    lateinit var textNoDataTip : TextView
    lateinit var tvTitle : TextView

    companion object{
        const val DEFAULT_VALUE = 0
    }

    override fun initData() {
        // btnBack is assigned in initView, so this binding depends on initView having run first.
        ClickBinder.bindClick(btnBack) { popBackStack() }
    }

    override fun getLayoutId(): Int = R.layout.sp_device_manager

    override fun initView() {
        // The presenter is built here, not injected, and its view is set to this fragment so that
        // the click handlers below can reach showLoading and bindLifecycle through presenter.view.
        mPresenter = ServicePresenter()
        (mPresenter as ServicePresenter).view = this
        rvList = requireView().findViewById(R.id.rvList)
        btnBack = requireView().findViewById(R.id.btnBack)
        clDefalutView = requireView().findViewById(R.id.cl_defalut_view)
        textNoDataTip = requireView().findViewById(R.id.text_no_data_tip)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        setTextFromResult(TextManager, StringKey.NO_DEVICE_HINT, textNoDataTip)
        tvTitle.text = TextManager.getText(StringKey.DEVICE_MANAGEMENT_TITLE)
        // The list is read once here, and the placeholder or list visibility is decided from this
        // snapshot only; nothing in this class switches it again later.
        val list = Business.getAllDeviceBeans()
        if (list.isEmpty()) {
            clDefalutView.visibility = View.VISIBLE
            rvList.visibility = View.GONE
        } else {
            clDefalutView.visibility = View.GONE
            rvList.visibility = View.VISIBLE
        }
        rvList.layoutManager = LinearLayoutManager(appContext)
        adapter = DeviceListAdapter(appContext, list)
        // No delete request is sent from a row directly; each one waits until the user taps the
        // delete button in a confirm dialog.
        adapter.listener = object : DeviceListAdapter.DeleteListener {
            override fun onDeleteRequested(device: SubDeviceInfo) {
                // A channel equal to DEFAULT_VALUE (0) takes the whole-device path, keyed only by
                // mid; every other channel takes the sub-device path below.
                if(device.channel == DEFAULT_VALUE) {
                    val builder: HintDialog.DialogBuilder = HintDialog.DialogBuilder(appContext)
                    // Both dialogs are set non-cancelable, so a back press or an outside tap does
                    // not dismiss them.
                    builder.dialog.setCancelable(false)
                    MiscUtils.showHintDialog(TextManager, StringKey.DELETE_GATEWAY_HINT, builder)
                    builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_DELETE_TEXT)) {
                        val presenter = mPresenter as ServicePresenter
                        val mid = device.mid
                        (presenter.view as ServiceView?)?.showLoading()
                        // For example, a mid of abc produces the body {"mid":"abc"}.
                        val jsonObject = JSONObject()
                        jsonObject.put("mid", mid)
                        val body = RequestBody.create(
                            "application/json; charset=utf-8".toMediaTypeOrNull(),
                            jsonObject.toString()
                        )
                        // The result goes to CallbackDispatcher with code 4 and the mid, and
                        // errors go to RequestResultCallback with code 23. bindLifecycle ties the
                        // call to this view.
                        presenter.client.deleteDevice(body).configuration()
                            .`as`((presenter.view!! as ServiceView).bindLifecycle())
                            .subscribe(
                                CallbackDispatcher(presenter, 4, mid),
                                RequestResultCallback(presenter, 23)
                            )
                    }
                    // fitHintGravity and show run straight away, while the confirm listener above
                    // fires only later, when the user taps.
                    builder.fitHintGravity(false)
                        .show()
                } else {
                    // deleteType is worked out from pCode before the dialog opens, and the confirm
                    // listener captures it.
                    val pCode = device.pCode
                    val shouldDeleteCascade = (pCode == ProductModel.y.pCode
                            || pCode == ProductModel.z.pCode
                            || pCode == ProductModel.w.pCode
                            || pCode == ProductModel.C.pCode
                            || pCode == ProductModel.E.pCode
                            || pCode == ProductModel.F.pCode
                            || pCode == ProductModel.A.pCode
                            || pCode == ProductModel.J.pCode
                            || pCode == ProductModel.H.pCode)
                    // A pCode in neither list makes !shouldDeleteSole true, so deleteType is 1. A
                    // pCode that is only in this list gives 0. A pCode in both lists still gives
                    // 1, because the cascade check wins.
                    val shouldDeleteSole = (pCode == ProductModel.K.pCode
                            || pCode == ProductModel.P.pCode
                            || pCode == ProductModel.X.pCode
                            || pCode == ProductModel.Q.pCode
                            || pCode == ProductModel.T.pCode
                            || pCode == ProductModel.Z.pCode
                            || pCode == ProductModel.U.pCode
                            || pCode == ProductModel.Y.pCode
                            || pCode == ProductModel.b0.pCode
                            || pCode == ProductModel.h0.pCode
                            || pCode == ProductModel.i0.pCode
                            || pCode == ProductModel.j0.pCode
                            || pCode == ProductModel.k0.pCode)
                    // 0 only for models that are deleted on their own and not together with others
                    val deleteType = if (shouldDeleteCascade || !shouldDeleteSole) 1 else 0
                    val phraseKey = StringKey.DELETE_SUBDEVICE_HINT
                    val builder: HintDialog.DialogBuilder = HintDialog.DialogBuilder(appContext)
                    builder.dialog.setCancelable(false)
                    MiscUtils.showHintDialog(TextManager, phraseKey, builder)
                    builder.setConfirmListener(TextManager.getText(StringKey.BUTTON_DELETE_TEXT)) {
                        val  mid: String = device.mid
                        // hid and devId fall back to an empty string when there is no current home
                        // or no main device for this mid.
                        val hid: String = Business.mHome?.hid ?: ""
                        // getMainDevice is looked up here and again in the check below, and devId
                        // is used only after that check passes.
                        val devId: String = Business.getMainDevice(mid)?.iotId ?: ""
                        val channel: Int = device.channel
                        val dt = deleteType
                        val presenter = mPresenter as ServicePresenter
                        (presenter.view as ServiceView?)?.showLoading()
                        // Without a main device, or when no delete request can be built, loading
                        // is hidden and no network call is made.
                        if (Business.getMainDevice(mid) != null) {
                            val findDeleteSubDevice: DeleteSubDeviceInfo? = Business.getSubDeviceDeleteSubRequest(hid, mid, devId, channel, dt)
                            if (findDeleteSubDevice != null) {
                                val deleteInfo = findDeleteSubDevice.request
                                // The request inside DeleteSubDeviceInfo is serialized with Gson
                                // exactly as it stands.
                                val jsonRet = Gson().toJson(deleteInfo)
                                val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                                val body = RequestBody.create(mediaType, jsonRet.toString())
                                // On success SubDeviceUpdateConsumer gets the mid, the request and
                                // the channel, and errors go to PresenterConsumer with code 12.
                                presenter.client.deleteSubDevice(body).configuration()
                                    .`as`((presenter.view!! as ServiceView).bindLifecycle())
                                    .subscribe(
                                        SubDeviceUpdateConsumer(presenter, mid, findDeleteSubDevice, channel),
                                        PresenterConsumer(presenter, 12)
                                    )
                            } else {
                                (presenter.view as ServiceView?)?.hideLoading()
                            }
                        } else {
                            (presenter.view as ServiceView?)?.hideLoading()
                        }
                    }
                    builder.fitHintGravity(false)
                        .show()
                }
            }
        }
        rvList.adapter = adapter
    }

    /**
     * The change callbacks and the home-update event all post the same refresh 200 ms later, and
     * each call posts a refresher of its own. Handler() binds to the calling thread's Looper, so
     * these methods must be called on a thread that has one.
     */
    override fun onDeviceChanged() {
        Handler().postDelayed(DeviceListRefresher(this), 200L)
    }

    override fun onSubDeviceChanged() {
        Handler().postDelayed(DeviceListRefresher(this), 200L)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // EventBus delivers this method on the main thread, and events with any other action are
        // ignored. The check uses identity (===), so only the same Action instance matches.
        if (msg.action === Action.UPDATE_HOME_FRAGMENT) {
            Handler().postDelayed(DeviceListRefresher(this), 200L)
        }
    }
}
