/*
 * Shows the preparation step before a sub-device is added under a main device, then starts the
 * search that the next screen relies on. initViews reads the main-device id, device id, add type,
 * reset flag and product model from the arguments and fills in the texts and the model icon. Next
 * sets waitingStartScan and either sends a sub-device search request through the presenter (types
 * 1, 2 and 4) or asks BleService over EventBus to scan for unpaired devices (types 3 and 5). When
 * a scan-start success event targeted at "multi" arrives while that flag is set, the flag is
 * cleared and navigateToNext opens AddChildBleDeviceFragment with the same values.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addSubDevice

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.BleService
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.bumptech.glide.Glide
import contracts.SubDeviceView
import com.lorrotor.homgar.constant.ProductModel.DeviceModel
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject
import presenters.SubDevicePresenter
import app.text.TextManager
import app.text.Logger
import text.StringKey
import viewext.onViewClick

class AddChildBleDeviceGuideFragment : BaseMvpFragment<SubDevicePresenter>(), SubDeviceView {
    /**
     * Passed through to the next screen unchanged; getInt gives 0, the same as DEFAULT_FLAG, when
     * the argument is absent.
     */
    private var resetDeviceFlag = DEFAULT_FLAG
    private var mainDeviceId = ""
    private var productInfo: DeviceModel? = null
    private var addType = 1
    private var deviceId = "0"
    /**
     * Set only by the Next button, so scan-start events that arrive without a tap on this screen
     * do not navigate.
     */
    private var waitingStartScan = false

    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView
    private lateinit var tvHint: TextView
    private lateinit var ivSubDevice: ImageView
    private lateinit var btnPreNext: Button


    override fun getLayoutId(): Int {
        return R.layout.fragment_add_ble_device_guide
    }

    override fun initViews() {
        // The presenter is created here and bound to this fragment before any click can use it.
        presenter = SubDevicePresenter()
        presenter.view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        tvHint = requireView().findViewById(R.id.tvHint)
        ivSubDevice = requireView().findViewById(R.id.ivSubDevice)
        btnPreNext = requireView().findViewById(R.id.btnPreNext)

        mainDeviceId = requireArguments().getString("MID", "")
        deviceId = requireArguments().getString("device_id", "0")
        addType = requireArguments().getInt("type")
        resetDeviceFlag = requireArguments().getInt("resetDevice")
        productInfo = requireArguments().getParcelable("data")
        // Later code dereferences productInfo with !!, which this early exit guards in initViews;
        // it returns before any text or icon is set.
        if (productInfo == null) {
            popBackStack()
            return
        }

        // Types 1, 2 and 5 use the add-child title; every other type uses the displacement title.
        tvTitle.text = if (addType == 1 || addType == 2 || addType == 5) TextManager.TextLookup.getText(
            StringKey.ADD_CHILD_TITLE
        ) else TextManager.TextLookup.getText(StringKey.DEVICE_DISPLACEMENT)
        btnPreNext.text = TextManager.TextLookup.getText(StringKey.BUTTON_NEXT_TEXT)
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_PREPARE)
        if (addType == 4 || addType == 3) {
            tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_BLUETOOTH)
        } else {
            tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_CHILD_BLUETOOTH)
        }
        // The icon comes from the global model list, matched by model code; if no model matches,
        // the image view keeps what the layout gave it.
        val deviceInfo = GlobalModelUtils.findModelByModelCode(productInfo!!.modelCode)
        if (null != deviceInfo) {
            Glide.with(this).checkLoad(deviceInfo.iconUrl)
                .placeholder(R.mipmap.img_device_default).into(ivSubDevice)
        }
    }

    override fun initListeners() {
        btnBack.onViewClick {
            popBackStack()
        }
        btnPreNext.onViewClick {
            waitingStartScan = true
            // Types 1, 2 and 4 ask the gateway for sub devices, types 3 and 5 start a BLE scan
            when (addType) {
                1, 2, 4 -> {
                    // A non-empty modelCodes list is searched as a whole, otherwise the single
                    // modelCode is used. For codes 10 and 11 the loop builds searchStr "10,11",
                    // which is only logged, and modelCodeArray [10,11].
                    val codeNums = if (productInfo!!.modelCodes?.isNotEmpty() == true) {
                        productInfo!!.modelCodes!!.toTypedArray()
                    } else arrayOf(productInfo!!.modelCode)
                    val searchPresenter = presenter
                    val mid = mainDeviceId
                    val oldDid = deviceId
                    searchPresenter.view?.showLoading()
                    val modelCodeArray = JSONArray()
                    var searchStr = ""
                    for (i in codeNums.indices) {
                        searchStr += if (i < codeNums.size - 1) "${codeNums[i]}," else codeNums[i].toString()
                        modelCodeArray.put(codeNums[i])
                    }
                    Logger.logError(searchPresenter.tag, "searchStr:$searchStr")
                    // If no main device matches mid, the null values make JSONObject.put leave out
                    // deviceName, productKey and parentModelCode.
                    val mainDevice = Business.getMainDevice(mid)
                    val jsonObject = JSONObject()
                    jsonObject.put("mid", mid)
                    jsonObject.put("deviceName", mainDevice?.deviceName)
                    jsonObject.put("productKey", mainDevice?.productKey)
                    jsonObject.put("parentModelCode", mainDevice?.modelCode)
                    jsonObject.put("modelCode", modelCodeArray)
                    jsonObject.put("did", oldDid)
                    val body = jsonObject.toString()
                        .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                    // The subscription is bound through the view's bindLifecycle() and kept in
                    // disposable; results and errors are handed to the presenter's handlers.
                    disposable = searchPresenter.apiService.searchSubDevice(body).configuration()
                        .`as`(searchPresenter.view!!.bindLifecycle())
                        .subscribe({ searchPresenter.handleSearchResult(it) }, { searchPresenter.handleSearchError(it) })
                }
                3, 5 -> {
                    // No reply is read here; the scan-start confirmation comes back through
                    // dealEvent.
                    val msg = EventMsg()
                    msg.target = "BleService"
                    msg.action = Action.BLE_EVENT_START_SCAN
                    msg.data3 = BleService.ScanType.Unpaired
                    EventBus.getDefault().post(msg)
                }
            }
        }
    }

    override fun onNoDevice() {
    }

    override fun onAddCheckResult(success: Boolean) {

    }

    override fun onSubDeviceFound(did: String) {

    }

    override fun onErrorMessage(msg: String?) {

    }

    override fun onBleDeviceFound(bleDeviceInfo: BleDeviceInfo?) {

    }

    /**
     * Delivered on the main thread, so navigation happens there; only events targeted at "multi"
     * are handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEvent(msg: EventMsg) {
        if (msg.target == "multi") {
            when (msg.action) {
                Action.BLE_RECEIVER_START_SCAN_SUC -> {
                    //收到蓝牙启动扫描成功
                    if (waitingStartScan) {
                        // Cleared before navigating, so a repeated success event does not open the
                        // next screen twice.
                        waitingStartScan = false
                        navigateToNext()
                    }
                }
                else -> {}
            }
        }
    }

    override fun navigateToNext() {
        val args = Bundle()
        args.putString("MID", mainDeviceId)
        args.putParcelable("data", productInfo)
        args.putString("device_id", deviceId)
        args.putInt("type", addType)
        // Only types 3 and 4 forward modelCode, taken from this fragment's own arguments.
        if (addType == 3 || addType == 4) {
            args.putInt("modelCode", requireArguments().getInt("modelCode"))
        }
        args.putInt("resetDevice", resetDeviceFlag)
        startFragment(AddChildBleDeviceFragment().apply {
            arguments = args
        })
    }

    companion object {
        private const val DEFAULT_FLAG = 0
    }

    override fun onResume() {
        super.onResume()
        // Rebinds the presenter's view to this fragment each time it resumes.
        presenter.view = this
    }
}
