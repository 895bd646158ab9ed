/*
 * A settings screen for choosing a log on/off flag and a platform number (0, 1 or 2), then saving
 * both. initView finds the views and checks the radio buttons that match the values read when the
 * fragment was built. initData wires up the back and save buttons and hands the fragment to the
 * two radio listener classes. Nothing is written until Save is tapped. Save stores the log flag
 * through the preference delegate, sets the platform and a login ISO code, then starts a
 * background thread.
 */
package com.lorrotor.homgar.ui.fragment

import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioGroup
import androidx.activity.TaskRunnable
import app.home.actions.AppConfigLogRadioListener
import app.home.actions.AppConfigPlatformRadioListener
import app.text.PreferenceDelegate
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import kotlin.reflect.KProperty
import app.ui.ClickBinder

class AppConfigFragment : BaseFragment() {
    lateinit var backButton: ImageButton
    lateinit var logRadioGroup: RadioGroup
    lateinit var platformRadioGroup: RadioGroup
    lateinit var saveButton: Button
    val logFlagStore = PreferenceDelegate("homgar_log_flag", false)
    /**
     * Read once, when the fragment is constructed. delegates[0] is the property reference for this
     * field, which is passed as the property argument to the store.
     */
    var logFlag = logFlagStore.getValue(this, delegates[0])
    var platform = Business.getPlatform()

    override fun getLayoutId2(): Int = R.layout.fragment_app_config

    override fun initView() {
        backButton = requireView().findViewById(R.id.btnBack)
        saveButton = requireView().findViewById(R.id.btnSave)
        logRadioGroup = requireView().findViewById(R.id.rgLog)
        platformRadioGroup = requireView().findViewById(R.id.rgPlatform)
        if (logFlag) {
            logRadioGroup.check(R.id.rbLogOn)
        } else {
            logRadioGroup.check(R.id.rbLogOff)
        }
        // A stored platform other than 0, 1 or 2 leaves no platform button checked.
        when (platform) {
            0 -> platformRadioGroup.check(R.id.rbPlatformFormal)
            1 -> platformRadioGroup.check(R.id.rbPlatformTest)
            2 -> platformRadioGroup.check(R.id.rbPlatformDev)
        }
    }

    override fun initData() {
        ClickBinder.bindClick(backButton) { popBackStack() }
        ClickBinder.bindClick(saveButton) {
            // Whatever logFlag and platform hold at tap time are written; changes to the fields
            // alone are not persisted.
            logFlagStore.setValue(this, delegates[0], logFlag)
            Business.setPlatform(platform)
            Business.setLoginIso("CN")
            Thread(TaskRunnable(this, 9)).start()
        }
        logRadioGroup.setOnCheckedChangeListener(AppConfigLogRadioListener(this))
        platformRadioGroup.setOnCheckedChangeListener(
            AppConfigPlatformRadioListener(
                this
            )
        )
    }

    companion object {
        /**
         * Property references handed to PreferenceDelegate getValue/setValue.
         */
        val delegates: Array<KProperty<*>> = arrayOf(
            AppConfigFragment::logFlag
        )
    }
}
