/*
 * Shows the add-device hint screen and starts the next step of adding a device, carrying an
 * optional MID taken from the fragment arguments. onCreate reads MID before the views are bound,
 * so both click handlers in initData see it. The select-device button is hidden in initView. The
 * scan button opens AddDeviceScanCodeActivity.
 */
package com.lorrotor.homgar.ui.fragment.addDevice

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import text.StringKey
import app.text.StringResources
import app.ui.adapter.createEmptyBundle
import app.ui.adapter.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.ui.activity.AddDeviceScanCodeActivity
import com.lorrotor.homgar.ui.activity.SmartConfigActivity
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import app.ui.ClickBinder

class AddDeviceScanCodeHintFragment : BaseFragment() {
    private lateinit var backButton: ImageView
    private lateinit var titleText: TextView
    private lateinit var subTitleText: TextView
    private lateinit var hintText: TextView
    private lateinit var selectDeviceButton: Button
    private lateinit var scanCodeButton: Button
    /**
     * An empty string means no MID was passed. The scan handler relies on this to decide whether
     * to forward it.
     */
    private var mid: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments. A missing MID key
        // falls back to the empty string.
        mid = requireArguments().getString("MID", "")
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_add_device_scan_code_hint
    }

    override fun initView() {
        backButton = requireView().findViewById(R.id.btnBack)
        titleText = requireView().findViewById(R.id.tvTitle)
        subTitleText = requireView().findViewById(R.id.tvSubTitle)
        hintText = requireView().findViewById(R.id.tvHint)
        selectDeviceButton = requireView().findViewById(R.id.btnSelectDevice)
        scanCodeButton = requireView().findViewById(R.id.btnScanCode)
        titleText.setTextFromResult(StringResources.lookup, StringKey.ADD_DEVICE)
        subTitleText.text = StringResources.lookup.text(StringKey.SCAN_DEVICE_CODE_ALL_HINT)
        hintText.text = StringResources.lookup.text(StringKey.DEVICE_CODE_HINT)
        selectDeviceButton.text = StringResources.lookup.text(StringKey.COMMON_SELECT_DEVICE)
        scanCodeButton.text = StringResources.lookup.text(StringKey.BUTTON_SCAN_CODE_TEXT)
        selectDeviceButton.visibility = View.GONE
    }

    override fun initData() {
        ClickBinder.bindClick(backButton) {
            popBackStack()
        }
        ClickBinder.bindClick(selectDeviceButton) {
            // The MID is copied into the bundle given to ChooseRealDeviceFragment, which intentOf
            // hosts inside SmartConfigActivity.
            val bundle = it.createEmptyBundle("it")
            bundle.putString("MID", mid)
            val intent = QMUIFragmentActivity.intentOf(
                appContext,
                SmartConfigActivity::class.java,
                ChooseRealDeviceFragment::class.java,
                bundle
            )
            startActivity(intent)
        }
        ClickBinder.bindClick(scanCodeButton) {
            val intent = Intent(appContext, AddDeviceScanCodeActivity::class.java)
            // Only a non-empty MID is forwarded, so the activity receives no MID extra at all
            // rather than an empty one.
            if (mid.isNotEmpty()) {
                intent.putExtra("MID", mid)
            }
            startActivity(intent)
        }
    }
}
