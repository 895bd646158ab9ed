/*
 * Shows the hint screen for one step of an add-device flow and, when the scan button is pressed,
 * moves on to the next step. onCreate reads the branch, step index, config and filter flag from
 * the fragment arguments. It finishes the hosting activity if the config or a matching step is
 * missing, and takes the scan type from that step's JSON custom parameter. initView then picks
 * texts and an image for the scan type, and initData binds the buttons.
 */
package com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.activity.ReactViewUtils
import app.ui.adapter.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import com.lorrotor.homgar.ui.activity.AddDeviceScanCodeActivity
import text.StringKey
import app.text.StringResources
import org.json.JSONException
import org.json.JSONObject
import app.ui.ClickBinder

class AddMainDeviceScanCodeHintFragment:BaseFragment() {

    /**
     * Group id of the current step, -1 until onCreate reads it; it is passed on unchanged to the
     * next screen.
     */
    var branch=-1
    /**
     * Index of the current step within its group; the next step is looked up at this value plus
     * one.
     */
    var step=-1
    var config:AddDeviceConfigBean?=null
    var currentStep: AddDeviceStep?=null
    var needFilter=false  //是否过滤(strip)掉页面
    /**
     * 0 means QR code or barcode, 1 barcode only, 2 QR code only; set in onCreate, read by
     * initView and sent to the scan activity.
     */
    var scanType=DEFAULT_SCAN_TYPE

    companion object{
        const val DEFAULT_SCAN_TYPE=0
    }

    private lateinit var btnBack:ImageView
    private lateinit var tvTitle:TextView
    private lateinit var tvSubTitle:TextView
    private lateinit var tvHint:TextView
    private lateinit var btnScan:Button
    private lateinit var ivCode:ImageView

    override fun getLayoutId2(): Int {
        return R.layout.fragment_add_device_scan_barcode_hint
    }

    override fun initView() {
        btnBack=requireView().findViewById(R.id.btnBack) as ImageView
        tvTitle=requireView().findViewById(R.id.tvTitle) as TextView
        tvSubTitle=requireView().findViewById(R.id.tvSubTitle) as TextView
        tvHint=requireView().findViewById(R.id.tvHint) as TextView
        btnScan=requireView().findViewById(R.id.btnScan) as Button
        ivCode=requireView().findViewById(R.id.ivCode) as ImageView

        StringResources.setTextFromResult(StringKey.ADD_DEVICE,tvTitle)

        // onCreate clamps scanType to 0..2, so one of these branches always runs.
        when(scanType){
            0->{//扫描二维码或条形码
                tvSubTitle.text=StringResources.getText(StringKey.SCAN_DEVICE_CODE_ALL_HINT)
                tvHint.text=StringResources.getText(StringKey.DEVICE_CODE_HINT)
                btnScan.text=StringResources.getText(StringKey.BUTTON_SCAN_CODE_TEXT)
                ivCode.setImageResource(R.mipmap.img_all_code)
            }
            1->{//扫描条形码
                tvSubTitle.text=StringResources.getText(StringKey.SCAN_DEVICE_BARCODE_ALL_HINT)
                tvHint.text=StringResources.getText(StringKey.DEVICE_BARCODE_HINT)
                btnScan.text=StringResources.getText(StringKey.BUTTON_SCAN_BARCODE_TEXT)
                ivCode.setImageResource(R.mipmap.img_barcode)
            }
            2->{//扫描二维码
                tvSubTitle.text=StringResources.getText(StringKey.SCAN_DEVICE_QRCODE_ALL_HINT)
                tvHint.text=StringResources.getText(StringKey.DEVICE_QRCODE_HINT)
                btnScan.text=StringResources.getText(StringKey.BUTTON_SCAN_QRCODE_TEXT)
                ivCode.setImageResource(R.mipmap.img_qrcode)
            }
        }
    }

    override fun initData() {
        ClickBinder.bindClick(btnBack){
            popBackStack()
        }
        ClickBinder.bindClick(btnScan){
            val group=branch

            val nextStepIndex=step+1
            // The lookup only happens when the step list exists and is longer than the current
            // index. For example, with 3 steps, step 2 passes the check, while step 3 yields null
            // and the button does nothing.
            val nextStep=if((config?.steps?.size?:0)>step && config?.steps!=null){
                // If several entries share the next index and group, lastOrNull picks the last
                // one, the same rule onCreate uses for the current step.
                config?.steps?.filter {
                    it.step==nextStepIndex && it.group==group
                }?.lastOrNull()
            }else{
                null
            }
            var fragment:BaseFragment?=null
            if(nextStep!=null){
                // These keys are the ones onCreate reads, so a screen of this same class (the
                // "scan_select" flag) can start from this bundle.
                val bundle=Bundle()
                bundle.putBoolean("need_filter",needFilter)
                bundle.putParcelable("add_device_config",config)
                bundle.putInt("add_device_step",nextStep.step)
                bundle.putInt("add_device_branch",branch)
                // A flag not listed here leaves fragment null, and the click then has no effect.
                when(nextStep.flag){
                    "smart_config"->{//smartConfig配网
                        fragment=AddMainDeviceFragment().apply { arguments=bundle }
                    }
                    "ap_config"->{//ap配网
                        fragment=AddMainDeviceApFragment().apply { arguments=bundle }
                    }
                    "wifi"->{//wifi配网
                        fragment=AddMainDeviceWifiFragment().apply { arguments=bundle }
                    }
                    "normal"->{//普通的配网步骤
                        fragment=AddMainDeviceStepFragment().apply { arguments=bundle }
                    }
                    "lan_wifi_select"->{//选择配网方式
                        fragment=AddMainDeviceConnectionChooseFragment().apply { arguments=bundle }
                    }
                    "ap_wifi"->{//ap wifi配网
                        fragment=AddMainDeviceApWifiFragment().apply { arguments=bundle }
                    }
                    "scan_select"->{//扫码方式选择
                        fragment=AddMainDeviceScanCodeHintFragment().apply { arguments=bundle }
                    }
                    "scan"->{//扫码步骤

                    }
                    "scan_config"->{//扫码配置
                        fragment=AddWiredMainDeviceFragment().apply { arguments=bundle }
                    }
                }
                if(fragment!=null){
                    startFragment(fragment)
                }else{
                    // The "scan" flag opens an activity instead of a fragment. The whole bundle is
                    // nested under "data", and the scan type is sent as "type".
                    if(nextStep.flag=="scan"){
                        val intent= Intent(appContext,AddDeviceScanCodeActivity::class.java)
                        intent.putExtra("type",scanType)
                        intent.putExtra("data",bundle)
                        startActivity(intent)
                    }
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments, so callers must
        // always supply the bundle.
        branch=requireArguments().getInt("add_device_branch")
        step=requireArguments().getInt("add_device_step")
        config=requireArguments().getParcelable("add_device_config")
        needFilter=requireArguments().getBoolean("need_filter")
        requireArguments().getBoolean("isScan")
        // Without a config there are no steps to show, so the host activity is closed and the rest
        // of onCreate is skipped.
        if(config==null){
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
        // Every entry with this step and group is visited, and each one overwrites currentStep, so
        // the last match wins. A later match that has a custom parameter also overrides the scan
        // type.
        config?.steps?.filter {
            it.step==step && it.group==branch
        }?.apply {
            forEach{
                currentStep=it
                if(currentStep?.hasCustomParam==true){
                    try{
                        val customParam=currentStep!!.customParam
                        if(customParam!=null){
                            // For example, {"scanType":1} gives the barcode layout and 5 falls
                            // back to 0; a missing key or malformed JSON throws JSONException,
                            // which also sets 0.
                            val type=JSONObject(customParam).getInt("scanType")
                            //只接受0~2的扫码类型
                            scanType=if(type in 0..2) type else DEFAULT_SCAN_TYPE
                        }
                    }catch (e:JSONException){
                        scanType= DEFAULT_SCAN_TYPE
                    }
                }
            }
        }

        // The config has no entry for this step and branch, so there is nothing to show and the
        // host activity is closed.
        if(currentStep ==null){
            ReactViewUtils.getHomGarActivity(this)?.finish()
            return
        }
    }
}
