/*
 * Shows a name form for a new VD201 virtual device and sends it to the server as a JSON request
 * through the presenter's client. The device id comes from the "MID" argument and the address from
 * the "param" argument, and both are sent with the typed name, the current home id and the VD201
 * product code and model. initViews must run before onResume, because onResume uses the presenter
 * and views that initViews sets up. When onDeviceCreated is called with the new address, it opens
 * DeviceActivity hosting VD201Fragment, which reads that "MID" and "addr" pair back.
 */
package com.lorrotor.homgar.ui.fragment

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.activity.DeviceActivity
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.ui.ClickBinder
import common.ActivityUtils
import common.ToastHolder
import contract.CreateDeviceView
import com.lorrotor.homgar.constant.ProductModel
import app.dialog.CharBlacklistFilter
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import presenter.CreateDevicePresenter
import text.StringKey
import app.text.TextManager

class VD201CreateFragment : BaseMvpFragment<CreateDevicePresenter>(), CreateDeviceView {
    private lateinit var tvTitle: TextView
    private lateinit var btnBack: ImageButton
    private lateinit var tvSubTitle: TextView
    private lateinit var tvHint: TextView
    private lateinit var etName: EditText
    private lateinit var btnConfirm: Button
    /**
     * Read from the "MID" argument in onCreate. It is empty if the key is absent, is sent as "MID"
     * and is handed on to VD201Fragment after creation.
     */
    private var deviceId = ""
    /**
     * Taken from the "param" argument and sent unchanged as the request's "param" field.
     */
    private var deviceAddr: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws IllegalStateException when the fragment was created without an
        // arguments bundle.
        deviceId = requireArguments().getString("MID", "")
        deviceAddr = requireArguments().getString("param", "")
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_vd201_create
    }

    override fun onResume() {
        super.onResume()
        // Sets the view again on every resume, not only in initViews, because the confirm handler
        // dereferences presenter.view with !! and would throw if it were null.
        presenter.view = this
        tvTitle.text = TextManager.TextLookup.getText(StringKey.DEVICE_CREATE_VIRTUAL_DEVICE)
        tvSubTitle.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_ENTER_NAME)
        tvHint.text = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_ENTER_NAME_HINT)
        etName.hint = TextManager.TextLookup.getText(StringKey.ADD_DEVICE_ENTER_NAME)
        btnConfirm.text = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
    }

    override fun initViews() {
        // Created here and not in onCreate, so any use of presenter before initViews would hit an
        // uninitialized lateinit property.
        presenter = CreateDevicePresenter()
        presenter.view = this
        tvTitle = requireView().findViewById(R.id.tvTitle)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvSubTitle = requireView().findViewById(R.id.tvSubTitle)
        val ivIcon1: ImageView = requireView().findViewById(R.id.ivIcon1)
        tvHint = requireView().findViewById(R.id.tvHint)
        etName = requireView().findViewById(R.id.etName)
        val line: View = requireView().findViewById(R.id.line)
        btnConfirm = requireView().findViewById(R.id.btnConfirm)

        // Filters run in array order: CharBlacklistFilter first, then a cap of 50 characters.
        etName.setFilters(arrayOf<InputFilter>(CharBlacklistFilter(), InputFilter.LengthFilter(50)))
    }

    override fun initListeners() {
        ClickBinder.setOnClick(btnBack) {
            popBackStack()
        }
        ClickBinder.setOnClick(btnConfirm) {
            val name = etName.getText().toString()
            // Only a zero-length name is rejected, so a name made only of spaces is sent as typed.
            if (name.length > 0) {
                val createPresenter = presenter
                val mid = deviceId
                val param = deviceAddr
                // The loading indicator is shown through the presenter's view before the request
                // is built.
                createPresenter.view?.showLoading()
                val json = JSONObject()
                val home = Business.mHome
                // With no current home, hid is null, and org.json's put with a null value removes
                // the key, so "HID" is left out of the body.
                json.put("HID", home?.hid)
                json.put("MID", mid)
                json.put("name", name)
                val model = ProductModel.VD201
                json.put("pCode", model.pCode)
                json.put("model", model.model)
                json.put("param", param)
                // The whole JSONObject is serialized once and sent as a UTF-8 JSON body.
                val body = RequestBody.create(
                    "application/json; charset=utf-8".toMediaTypeOrNull(),
                    json.toString()
                )
                // The subscription is bound to the view's lifecycle through bindAutoDispose.
                // Success goes to onVirtualDeviceAdded with the same mid that was sent, and any
                // failure goes to onRequestError.
                createPresenter.client.addVirtualDevice(body).configuration()
                    .`as`(createPresenter.view!!.bindAutoDispose())
                    .subscribe(
                        { createPresenter.onVirtualDeviceAdded(mid, it) },
                        { createPresenter.onRequestError(it) }
                    )
            } else {
                val string = TextManager.TextLookup.getText(StringKey.DEVICE_NAME_INPUT_HINT)
                // The hint toast appears only while the app counts at least one activity and the
                // looked-up text is not empty.
                if (HomgarApp.getInstance().activityCount > 0 && string.length > 0) {
                    // Any earlier shared toast is cancelled first, so repeated taps replace the
                    // message instead of queueing more toasts.
                    ToastHolder.toast?.cancel()

                    ToastHolder.toast = Toast.makeText(HomgarApp.getContext(), string, Toast.LENGTH_SHORT)
                    ToastHolder.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastHolder.toast?.show()
                }
            }
        }
    }

    /**
     * addr is the address assigned to the new device. It is paired with deviceId in the bundle,
     * and VD201Fragment falls back to these keys when no "id" argument is given.
     */
    override fun onDeviceCreated(addr: Int) {
        val data = Bundle()
        data.putString("MID", deviceId)
        data.putInt("addr", addr)
        startActivity(QMUIFragmentActivity.intentOf(mContext, DeviceActivity::class.java, VD201Fragment::class.java, data))
        // The new activity is always started; the host is finished only when isAttachedToActivity() is true.
        if (isAttachedToActivity()) {
            ActivityUtils.findActivity(this)?.finish()
        }
    }
}
