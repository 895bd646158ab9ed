package helper

import android.graphics.Color
import android.os.Bundle
import android.view.View
import app.text.DateUtils
import com.lorrotor.homgar.bean.AddDeviceConfigBean
import com.lorrotor.homgar.bean.AddDeviceStep
import java.util.Date

/** Argument bundles of the add-device flow and small parsing helpers of the device screens. */
object BundleUtils {

    /** A new bundle; the label names the view argument the caller checked. */
    @JvmStatic
    fun createBundle(view: View, label: String): Bundle = Bundle()

    @JvmStatic
    fun newBundle(view: View, label: String): Bundle = Bundle()

    @JvmStatic
    fun fromView(view: View, label: String): Bundle = Bundle()

    @JvmStatic
    fun bundleWithInt(key: String, value: Int): Bundle = Bundle().apply { putInt(key, value) }

    @JvmStatic
    fun createIntBundle(key: String, value: Int): Bundle = bundleWithInt(key, value)

    /** Puts the step number and the add-device configuration under the two keys. */
    @JvmStatic
    fun putStepAndConfig(step: AddDeviceStep, bundle: Bundle, stepKey: String, configKey: String, config: AddDeviceConfigBean?) {
        bundle.putInt(stepKey, step.step)
        bundle.putParcelable(configKey, config)
    }

    @JvmStatic
    fun parseDate(pattern: String, text: String): Date? = DateUtils.parseDate(pattern, text)

    /** The colour written as builder's text followed by hex (the builder holds "#"). */
    @JvmStatic
    fun parseColor(builder: StringBuilder, hex: String): Int = Color.parseColor(builder.append(hex).toString())

    @JvmStatic
    fun appendChar(text: String, c: Char): String = text + c
}
