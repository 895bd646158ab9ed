/*
 * Shows a sensor's warning settings screen with temperature, humidity and freeze rows, each with a
 * checkbox showing whether that warning is on; clicking a row opens WarningValueSettingsFragment
 * with a type of 0, 1 or 2. onCreate reads the MID and addr arguments, then loadWarningBean looks
 * up the main and sub device and parses the fourth comma-separated field of the sub device's param
 * into mWarningBean, keeping editingBean as a working copy. Value changes come back as
 * CHANGE_WARNING_VALUE events aimed at TAG and are written into editingBean. refreshViews reloads
 * from the device, keeps unsaved edits and redraws the checkboxes; onResume and refresh both lead
 * to it.
 */
package com.lorrotor.homgar.ui.fragment.device

import app.helpers.getHomGarActivity
import app.ui.adapter.dispatchResult
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.ui.adapter.setTextFromResult
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.bean.WarningBean
import com.lorrotor.homgar.constant.ProductModel
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import app.device.SubDeviceController
import listener.CheckBoxTouchListener
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.device.mvp.WarningSettingsView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.touch.FragmentTouchListener
import app.touch.TouchDispatcher
import app.ui.ClickBinder

class WarningSettingsFragment : BaseMvpFragment<SubDeviceController>(),
    WarningSettingsView {
    /**
     * deviceMid and deviceAddr identify the sub device; onCreate overwrites these defaults from
     * the arguments, and every event is matched against them.
     */
    var deviceMid: String = ""
    var deviceAddr: Int = 1
    var subDevice: SubDevice? = null
    var mainDevice: MainDevice? = null
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var temperatureLayout: RelativeLayout
    private lateinit var temperatureTitle: TextView
    lateinit var temperatureCheck: CheckBox
    private lateinit var humidityLayout: RelativeLayout
    private lateinit var humidityTitle: TextView
    lateinit var humidityCheck: CheckBox
    private lateinit var freezeLayout: RelativeLayout
    private lateinit var freezeTitle: TextView
    lateinit var freezeCheck: CheckBox

    /**
     * mWarningBean holds the values as last parsed from the device, while editingBean is the copy
     * that dealEventMsg changes; refreshViews compares their warningParam to tell whether edits
     * are unsaved.
     */
    private var mWarningBean: WarningBean = WarningBean()
    var editingBean: WarningBean = mWarningBean.copy()
    /**
     * If either device lookup returns null, the host activity is finished and the beans are left
     * untouched. A null or empty param, or one with fewer than four fields, also leaves both beans
     * as they were, so a first load keeps the WarningBean defaults.
     */
    fun loadWarningBean() {
        mainDevice = Business.getMainDevice(deviceMid)
        if (mainDevice == null) {
            getHomGarActivity()?.finish()
            return
        }
        // The also block assigns subDevice before the null test, so a failed lookup leaves
        // subDevice null rather than the previous device.
        if ((null == (Business.getSubDevice(deviceMid, deviceAddr).also {
                subDevice = it
            }))) {
            getHomGarActivity()?.finish()
            return
        }
        // The return above guarantees subDevice is non-null here; for a param with four fields
        // split has size 4 and split[3] is the last field.
        val param = subDevice!!.param
        if (param != null && param.isNotEmpty()) {
            val split = param.split(",")
            if (split.size > 3) {
                mWarningBean = WarningBean.getWarningBeanByParam(split[3])
                Logger.logError(TAG, mWarningBean.toString())
                // Each successful parse replaces editingBean with a fresh copy, dropping edits,
                // which is why refreshViews stashes them before calling this.
                editingBean = mWarningBean.copy()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceMid = requireArguments().getString("MID", "")
        // getInt returns 0 when addr is missing, so the field's default of 1 does not survive a
        // missing argument.
        deviceAddr = requireArguments().getInt("addr")
        // Runs before any view exists, so a missing device finishes the activity before initView.
        loadWarningBean()
    }

    override fun getLayoutId2(): Int {
        return R.layout.fragment_warning_settings
    }

    override fun initView() {
        // The presenter is created with its view here; onResume sets the view again each time the
        // fragment returns.
        presenter = SubDeviceController()
        requirePresenter().view = this
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        val saveButton = requireView().findViewById<ImageButton>(R.id.btnSave)

        temperatureLayout = requireView().findViewById(R.id.rlTemperature)
        temperatureTitle = requireView().findViewById(R.id.tvTemperatureTitle)
        temperatureCheck = requireView().findViewById(R.id.cbTemperature)
        humidityLayout = requireView().findViewById(R.id.rlHumidity)
        humidityTitle = requireView().findViewById(R.id.tvHumidityTitle)
        humidityCheck = requireView().findViewById(R.id.cbHumidity)
        freezeLayout = requireView().findViewById(R.id.rlFreeze)
        freezeTitle = requireView().findViewById(R.id.tvFreezeTitle)
        freezeCheck = requireView().findViewById(R.id.cbFreeze)
        TextManager.setTextFromResult(StringKey.SENSOR_TEMPERATURE_WARNING, temperatureTitle)
        humidityTitle.text =
            TextManager.getText(StringKey.SENSOR_HUMIDITY_WARNING)
        freezeTitle.text = TextManager.getText(StringKey.EVENT_FREEZE)

        titleView.text = TextManager.getText(StringKey.SENSOR_WARNING_SETTINGS)
        // The freeze warning row is only shown for models that support it
        if (!(subDevice?.modelCode == ProductModel.FREEZE_SENSOR.modelCode || subDevice?.modelCode == ProductModel.FREEZE_SENSOR_2.modelCode || subDevice?.modelCode == ProductModel.FREEZE_SENSOR_3.modelCode)) {
            freezeLayout.visibility = View.GONE
        }
    }

    override fun initData() {
        ClickBinder.bindClick(backButton) { popBackStack() }
        ClickBinder.bindClick(temperatureLayout) {
            // A disabled gateway only shows a hint. Otherwise the value screen opens for the
            // owner, for a member with rightCode 1, or for anyone while the checkbox is checked;
            // in all other cases the click does nothing.
            if (mainDevice?.enabled != 1) {
                TextManager.dispatchResult(StringKey.GATEWAY_DISABLE_HINT)
            } else if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1 || (temperatureCheck.isChecked)) {
                val bundle = Bundle()
                bundle.putString("MID", deviceMid)
                bundle.putInt("addr", deviceAddr)
                // Type 0 selects the temperature branch when the value comes back through
                // dealEventMsg.
                bundle.putInt("type", 0)
                val fragment = WarningValueSettingsFragment().apply {
                    arguments = bundle
                }
                startFragment(fragment)
            }
        }

        // The checkbox carries its own touch listener, separate from the row click above.
        temperatureCheck.setOnTouchListener(FragmentTouchListener(this, 5))

        ClickBinder.bindClick(humidityLayout) {
            if (mainDevice?.enabled != 1) {
                TextManager.dispatchResult(StringKey.GATEWAY_DISABLE_HINT)
            } else if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1 || (humidityCheck.isChecked)) {
                val bundle = Bundle()
                bundle.putString("MID", deviceMid)
                bundle.putInt("addr", deviceAddr)
                // Type 1 matches the humidity branch in dealEventMsg.
                bundle.putInt("type", 1)
                val fragment = WarningValueSettingsFragment().apply {
                    arguments = bundle
                }
                startFragment(fragment)
            }
        }
        humidityCheck.setOnTouchListener(TouchDispatcher(this, 5))

        ClickBinder.bindClick(freezeLayout) {
            if (mainDevice?.enabled != 1) {
                TextManager.dispatchResult(StringKey.GATEWAY_DISABLE_HINT)
            } else if (Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1 || (freezeCheck.isChecked)) {
                val bundle = Bundle()
                bundle.putString("MID", deviceMid)
                bundle.putInt("addr", deviceAddr)
                // Type 2 matches the freeze branch, which reads only the first value.
                bundle.putInt("type", 2)
                val fragment = WarningValueSettingsFragment().apply {
                    arguments = bundle
                }
                startFragment(fragment)
            }
        }

        freezeCheck.setOnTouchListener(CheckBoxTouchListener(this, 6))
    }

    fun refreshViews() {
        // Reloads from the device first, before the checkboxes are drawn; edits not saved yet
        // (editingBean differs from the device's values) are kept.
        val pendingBean = editingBean.takeIf { it.warningParam != mWarningBean.warningParam }
        loadWarningBean()
        // With no unsaved edits pendingBean is null, and editingBean stays the fresh copy made by
        // loadWarningBean.
        if (pendingBean != null) {
            editingBean = pendingBean
        }

        // Only the home owner or members with edit rights may toggle warnings
        val editable = Business.mHome?.owner == 1 || Business.mHome?.rightCode == 1
        // Checkboxes are disabled for other members but still show the current state.
        temperatureCheck.isEnabled = editable
        humidityCheck.isEnabled = editable
        freezeCheck.isEnabled = editable

        // A checkbox is checked when either bound is on; for example high temperature on and low
        // off still checks the temperature box.
        temperatureCheck.isChecked = editingBean.isHighTempOn || editingBean.isLowTempOn
        humidityCheck.isChecked = editingBean.isLowHumidityOn || editingBean.isHighHumidityOn
        freezeCheck.isChecked = editingBean.isFreezeOn
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventMsg(msg: EventMsg) {
        // Messages matching the msg/multi mode cause a full refresh only for UPDATE_HOME_FRAGMENT;
        // other messages are handled only when aimed at this TAG.
        if (matchesMode(msg, "msg", "multi")) {
            if (msg.action == Action.UPDATE_HOME_FRAGMENT) {
                runAfterAnimation { refresh() }
            }
        } else if (msg.target == TAG && msg.action == Action.CHANGE_WARNING_VALUE) {
            // These casts throw ClassCastException if the event carries payloads of other types.
            val mid = msg.data1 as String
            val addr = msg.data2 as Int
            val type = msg.data3 as Int
            val v1 = msg.data4 as Float
            val v2 = msg.data5 as Float
            // Events for another device are ignored and trigger no redraw.
            if (deviceMid == mid && deviceAddr == addr) {
                when (type) {
                    0 -> {
                        // The comparison uses the display values in the home's unit, and the
                        // setters receive that unit, with 0 used when there is no home. If either
                        // bound differs, both are stored and both flags are turned on; sending the
                        // same low and high values changes nothing.
                        if (v1 != editingBean.displayLowTemp || v2 != editingBean.displayHighTemp) {
                            editingBean.setLowTemp(
                                v1,
                                Business.mHome?.temperatureUnit ?: 0
                            )
                            editingBean.setHighTemp(
                                v2,
                                Business.mHome?.temperatureUnit ?: 0
                            )
                            editingBean.isHighTempOn = true
                            editingBean.isLowTempOn = true
                        }
                    }
                    1 -> {
                        // Humidity bounds are stored directly, with no unit conversion.
                        if (v1 != editingBean.lowHumidity || v2 != editingBean.highHumidity) {
                            editingBean.lowHumidity = v1
                            editingBean.highHumidity = v2
                            editingBean.isHighHumidityOn = true
                            editingBean.isLowHumidityOn = true
                        }
                    }
                    2 -> {
                        // Only v1 is used for freeze; v2 is ignored.
                        if (editingBean.displayFreezeTemp != v1) {
                            editingBean.setFreezeTemp(
                                v1,
                                Business.mHome?.temperatureUnit ?: 0
                            )
                            editingBean.isFreezeOn = true
                        }
                    }
                }
                // Because editingBean now differs from mWarningBean, refreshViews keeps these
                // edits across its reload instead of overwriting them.
                runAfterAnimation { refreshViews() }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The view is reassigned on every resume, then the screen is redrawn from the device while
        // pending edits are kept.
        requirePresenter().view = this
        refreshViews()
    }

    /**
     * The base class's refresh hook and the UPDATE_HOME_FRAGMENT message both end here.
     */
    override fun refresh() {
        refreshViews()
    }
}
