/*
 * Writes a sub-device upgrade image to disk as an RxJava ObservableOnSubscribe, and also acts as a
 * Consumer whose handling is picked by kind. Subscribing casts target to the bytes and payload to
 * UpgradeFileHolder, writes the file and emits true, or emits the error. As a consumer, kinds 3
 * and 2 read a realtime-state response, store the sub-device status through Business and notify
 * the presenter's view. Kind 1 logs a failure and reports it to a BLE view, and any other kind
 * hands a config bean to OperateModule. What target and payload must hold depends on kind, so the
 * construction has to match the role used.
 */
package app.device.callback

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.response.RealtimeStateResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.rn.modules.OperateModule
import app.device.BleDevicePresenter
import app.device.HomgarClientPresenter
import app.device.SubDeviceStatusPresenter
import app.dialog.MiscUtils
import app.dispatch2.EventMsgFactory
import java.io.FileOutputStream
import java.io.IOException
import app.device.mvp.BleAutoDeviceView
import app.device.mvp.DeviceView
import app.device.mvp.StatusListener
import app.text.FileUtils
import app.text.Logger
import app.util.UpgradeFileHolder

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Consumer
/**
 * Shared callback whose consumer behaviour is chosen by [kind]; the subscribe side
 * writes a sub-device upgrade file.
 */
class DeviceStatusCallback(
    val subIndex: Int,
    val kind: Int,
    val target: Any,
    val payload: Any,
) : ObservableOnSubscribe<Boolean>, Consumer<Any?> {

    /**
     * Sets kind to 0, target to the bytes and payload to the holder, which is the shape subscribe
     * casts to; used as a Consumer, kind 0 falls into the else branch.
     */
    constructor(subIndex: Int, data: ByteArray, holder: UpgradeFileHolder) : this(subIndex, 0, data, holder)

    @Throws(IOException::class)
    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
        val data = target as ByteArray
        val holder = payload as UpgradeFileHolder
        var fos: FileOutputStream? = null
        try {
            // The name depends only on subIndex, so subIndex 3 gives "sub_3.upgrade"; the block
            // never reads data.
            val name = data.run {
                "sub_".plus(subIndex).plus(".upgrade")
            }
            // The directory string and the name are joined directly, so this line adds no path
            // separator between them.
            fos = FileOutputStream("".plus(FileUtils.getSubUpgradeDir()).plus(name))
            fos?.write(data)
            fos?.flush()
            emitter.onNext(true)
        } catch (ex: Exception) {
            // The failure is logged under the holder's tag before the emitter receives it.
            Logger.logError(holder.tag, ex.message)
            emitter.onError(ex)
        } finally {
            // Close runs on both success and failure; an IOException thrown by close itself leaves
            // subscribe, as the @Throws allows.
            fos?.close()
        }
    }

    /**
     * target, payload and o1 are cast according to kind, so an object of the wrong type for the
     * kind throws ClassCastException.
     */
    override fun accept(o1: Any?) {
        when (kind) {
            3 -> {
                val presenter = target as HomgarClientPresenter
                val did = payload as String
                val index = subIndex
                val response: Optional<*> = o1 as Optional<*>
                Logger.logError(presenter.tag, response.toString())
                val res: RealtimeStateResponse = response.get() as RealtimeStateResponse
                // A null or empty state skips the whole update, leaving the stored status and the
                // view untouched.
                if (!res.state.isNullOrEmpty()) {
                    val model = Business.getDeviceList()
                    val state = 1
                    val panel = Business.getSubDevicePanel(model, did, index, state, 0)
                    if (panel != null) {
                        val tempPanel = panel.copy(statusParam = res.state)
                        Logger.logError(presenter.tag, "statusParam ==> tempPanel:" + tempPanel.statusParam + ", panel:" + panel.statusParam)
                        if (tempPanel.waterStateTime.timeStamp >= panel.waterStateTime.timeStamp) {
                            // The gap between res.timestamp and the current time in milliseconds
                            // is divided by 1000 with truncation, so 5000 ahead gives 5, 1500
                            // gives 1, and a timestamp behind local time gives a negative value.
                            val ts = (res.timestamp - System.currentTimeMillis()) / 1000
                            Business.setSubDeviceStatus(did, subIndex, res.state, ts)
                            val view = presenter.view as DeviceView?
                            if (view != null) {
                                view.updateExpire(res.expire)
                            }
                        }
                    }
                }
            }
            // Same steps as kind 3, except the presenter type and that the view is told through
            // onStatusUpdated instead of an expiry.
            2 -> {
                val presenter = target as SubDeviceStatusPresenter
                val did2 = payload as String
                val index2 = subIndex
                val response: Optional<*> = o1 as Optional<*>
                Logger.logError(presenter.tag, response.toString())
                val res: RealtimeStateResponse = response.get() as RealtimeStateResponse
                if (!res.state.isNullOrEmpty()) {
                    val model = Business.getDeviceList()
                    val state = 1
                    val panel = Business.getSubDevicePanel(model, did2, index2, state, 0)
                    if (panel != null) {
                        val tempPanel = panel.copy(statusParam = res.state)
                        Logger.logError(presenter.tag, "statusParam ==> tempPanel:" + tempPanel.statusParam + ", panel:" + panel.statusParam)
                        if (tempPanel.waterStateTime.timeStamp >= panel.waterStateTime.timeStamp) {
                            val ts = (res.timestamp - System.currentTimeMillis()) / 1000
                            Business.setSubDeviceStatus(did2, subIndex, res.state, ts)
                            val view = presenter.view as StatusListener?
                            if (view != null) {
                                view.onStatusUpdated()
                            }
                        }
                    }
                }
            }
            // Here o1 is the error from a failed request, not a response.
            1 -> {
                val presenter = target as BleDevicePresenter
                val bleInfo = payload as BleDeviceInfo
                val index3 = subIndex
                val thr = o1 as Throwable
                if (thr is ApiException) {
                    EventMsgFactory.logApiException(thr, Logger.instance, presenter.tag)
                } else {
                    MiscUtils.logThrowable(thr, Logger.instance, presenter.tag)
                }
                val view2 = presenter.view as BleAutoDeviceView?
                if (view2 != null) {
                    // The did!! throws if the BLE info carries no did.
                    view2.onBleOperateFailed(index3, bleInfo.did!!)
                }
            }
            else -> {
                (target as OperateModule).productDistributionSuc((o1 as Optional<*>).get() as AddDeviceConfigBean, payload as String, subIndex)
            }
        }
    }
}
