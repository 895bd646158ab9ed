/*
 * Lets the user pick a soil type for one sub-device from the global soil-type list and saves the
 * choice through SecondSensorCorrectionPresenter. onCreate reads the "MID" and "addr" arguments,
 * loads the main device and the sub-device, and seeds the selection from the sub-device's stored
 * type and param. initView builds the views and the adapter, initData wires the clicks, and
 * onResume reloads the devices and the edit permission. Saving puts the new param on a copy of the
 * sub-device and sends it through the presenter, and the onSaved callback closes the screen.
 * Leaving with a changed type first asks whether to discard or save.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS021FRF

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.helpers.getHomGarActivity
import app.device.SecondSensorCorrectionPresenter
import app.device.mvp.SecondSensorCorrectionView
import app.dialog.MiscUtils.showHintDialog
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.ui.adapter.SoilTypeAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SoilTypeDataBean
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.GlobalSoilTypeUtils
import app.util.DensityUtils
import ui.onSingleClick

class SecondSensorSoilTypeFragment : BaseMvpFragment<SecondSensorCorrectionPresenter>(),SecondSensorCorrectionView {
    var subDeviceAddr = 0
    var subDevice: SubDevice?=null
    var mainDevice: MainDevice?=null
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var tvHint: TextView
    lateinit var listview: ListView
    lateinit var btnSave: ImageButton
    lateinit var adapter: SoilTypeAdapter
    /**
     * Set in refreshData from the home's rights; saveSoilType returns early when it is false, and
     * it also decides whether the save button is shown.
     */
    @JvmField var canEdit = false
    /**
     * The original type and param are the stored values used to detect changes: the back paths
     * compare the type, while saveSoilType compares the param.
     */
    var originalSoilType = 0
    var originalParam = ""
    @JvmField var selectedSoilType = 0
    var mainDeviceId = ""
    @JvmField var selectedParam = ""
    /**
     * Loaded once when the fragment is built; list positions index straight into it, while the
     * footer hint sits at position soilTypes.size.
     */
    @JvmField val soilTypes: ArrayList<SoilTypeDataBean> = GlobalSoilTypeUtils.getSoilTypes()
    override fun initData() {
        btnBack.onSingleClick {
            // Example: if the original type is 2 and the user taps type 3, the dialog appears; if
            // they tap type 2 again, back pops at once.
            if (selectedSoilType != originalSoilType) {
                val dialogBuilder = HintDialog.DialogBuilder(appContext)
                showHintDialog(TextManager, StringKey.SAVE_HINT, dialogBuilder)
                dialogBuilder.setCancelListener(TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog: HintDialog ->
                    dialog.dismiss()
                    popBackStack()
                }
                dialogBuilder.setConfirmListener(TextManager.getText(StringKey.BUTTON_SAVE_TEXT)) {
                    // Confirm only calls saveSoilType, so the screen closes later through onSaved
                    // or, if the param is unchanged, straight away.
                    saveSoilType()
                }

                dialogBuilder.fitHintGravity(false).show()
            } else {
                popBackStack()
            }
        }
        btnSave.onSingleClick {
            saveSoilType()
        }
        //條目點擊事件監聽器
        listview.setOnItemClickListener { _, _, position, _ ->
            if (position < soilTypes.size) {
                // Clicks on the footer hint view fall outside the list range and are ignored; a
                // real item updates both the type and its param.
                selectedSoilType = soilTypes[position].type
                selectedParam = soilTypes[position].param
                // The adapter highlights the row whose type matches selectedType, so it must be
                // updated before the redraw.
                adapter.selectedType = selectedSoilType
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun initView() {
        presenter = SecondSensorCorrectionPresenter()
        presenter.view = this
        btnBack=requireView().findViewById(R.id.btnBack)
        tvTitle=requireView().findViewById(R.id.tvTitle)
        listview=requireView().findViewById(R.id.listview)
        btnSave=requireView().findViewById(R.id.btnSave)
        // The hint is a TextView built in code, padded 20dp left and right and 50dp top and
        // bottom, and then added below the list as a footer.
        tvHint= TextView(appContext)
        val l= DensityUtils.dpToPx(appContext, 20)
        val t= DensityUtils.dpToPx(appContext, 50)
        tvHint.setPadding(l,t,l,t)
        //設置標題
        setTextFromResult(TextManager, StringKey.DEVICE_SOIL_TYPE, tvTitle)
        tvHint.setText(TextManager.getText(StringKey.SOIl_TYPE_HINT))
        //實例化適配器并設置到ListView
        adapter=SoilTypeAdapter(selectedSoilType,appContext,soilTypes)
        listview.adapter=adapter
        //添加底部視圖
        listview.addFooterView(tvHint)
    }

    //資料更新
    fun refreshData(){
        // Devices are fetched again on every resume so that changes made elsewhere are picked up;
        // if either device is missing, the host activity is finished.
        mainDevice = Business.getMainDevice(mainDeviceId)
        if (mainDevice == null) {
            getHomGarActivity()?.finish()
        } else {
            subDevice = Business.getSubDevice(mainDeviceId, subDeviceAddr)
            if (subDevice == null) {
                getHomGarActivity()?.finish()
            }
        }
        // Editing is allowed when owner or rightCode equals 1; a null home gives false, and
        // INVISIBLE keeps the button's space in the layout.
        canEdit = Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
        if (canEdit) {
            btnSave.visibility = View.VISIBLE
        } else {
            btnSave.visibility = View.INVISIBLE
        }
        // Only the original values are refreshed and the current selection is kept, so an unsaved
        // pick survives a resume.
        originalSoilType = subDevice?.soilType ?: 0
        originalParam = subDevice?.soilTypeParam?:""
        adapter.selectedType=selectedSoilType
        adapter.notifyDataSetChanged()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "MID" gives an empty id, and a missing "addr" gives 0.
        mainDeviceId = requireArguments().getString("MID","")
        subDeviceAddr = requireArguments().getInt("addr")

        //獲取設備和子設備
        mainDevice  = Business.getMainDevice(mainDeviceId)
        // The early returns leave the originals and the selection unseeded when a device can't be
        // found.
        if (mainDevice == null) {
            getHomGarActivity()?.finish()
            return
        }
        val device = Business.getSubDevice(mainDeviceId, subDeviceAddr)
        subDevice = device
        if (device == null) {
            getHomGarActivity()?.finish()
            return
        }
        originalSoilType = device.soilType
        originalParam=device.soilTypeParam?:""
        selectedSoilType = originalSoilType
        selectedParam = originalParam
        // With no stored param, the first list entry's param is preselected, so saveSoilType sees
        // a change from the empty original whenever that entry's param is non-empty.
        if (selectedParam.isEmpty()) {
            selectedParam = soilTypes[0].param
        }
    }

    // 覆寫處理按鍵事件的方法
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the back key; other keys return false so they are handled
        // elsewhere.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> { // 當按鍵是返回鍵時
                if (selectedSoilType != originalSoilType) { // 如果選定的土壤類型與原始土壤類型不同
                    // 顯示提示對話框
                    val dialogBuilder = HintDialog.DialogBuilder(appContext)
                    showHintDialog(TextManager, StringKey.SAVE_HINT, dialogBuilder)
                    dialogBuilder.setCancelListener(TextManager.getText(StringKey.BUTTON_DISCARD_TEXT)) { dialog: HintDialog ->
                        dialog.dismiss() // 點擊取消按鈕時關閉對話框
                        popBackStack()
                    }
                    dialogBuilder.setConfirmListener(TextManager.getText(StringKey.BUTTON_SAVE_TEXT)) {
                        saveSoilType()
                    }
                    dialogBuilder.fitHintGravity(false).show()
                } else {
                    popBackStack() // 如果選定的土壤類型與原始土壤類型相同，返回上一個界面
                }

                true // 表示事件已處理
            }
            else -> false // 對於其他按鍵，交給父類處理
        }
    }

    override fun onResume() {
        super.onResume()
        // The view is attached again on each resume before the refresh.
        presenter.view = (this)
        refreshData()
    }
    fun saveSoilType() {
        // For a user who can't edit, saving does nothing, even from the dialog's confirm button,
        // so the screen stays open.
        if (!canEdit) return
        if (selectedParam != originalParam) {
            // The new param is set on a copy rather than on the stored subDevice, and the copy's
            // param is the value that gets sent.
            val copyDevice = subDevice?.copy()
            copyDevice?.setSoilTypeParam(selectedParam)
            Logger.logError(TAG, "save: ${copyDevice?.param}")
            // If the device, the home id, the iotId or the param is missing, the save stops
            // quietly without leaving the screen.
            val device = subDevice ?: return
            val hid = Business.mHome?.hid ?: return
            val iotId = mainDevice?.iotId ?: return
            val param = copyDevice?.param ?: return
            presenter.setSubDeviceParam(hid, iotId, param, device)
        } else {
            popBackStack()
        }
    }

    override fun getLayoutId2(): Int  = R.layout.fragment_soil_type

    /**
     * This is the view callback for a finished save; it closes the screen.
     */
    override fun onSaved() {
        popBackStack()
    }
}
