package text

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import app.helpers.TransformUtils
import com.lorrotor.homgar.bean.DevicePanel

/** Argument bundles and the small view and text helpers the device screens share. */
object BundleFactory {

    @JvmStatic
    fun create(key: String, value: Int): Bundle = Bundle().apply { putInt(key, value) }

    @JvmStatic
    fun withInt(key: String, value: Int): Bundle = create(key, value)

    @JvmStatic
    fun createWithInt(key: String, value: Int): Bundle = create(key, value)

    /** A new bundle; the label names the view argument the caller checked. */
    @JvmStatic
    fun createEmptyBundle(view: View, label: String): Bundle = Bundle()

    /** Puts the new background on the layout and frees the two bitmaps it was made from. */
    @JvmStatic
    fun applyBackground(layout: LinearLayout, background: BitmapDrawable, first: Bitmap, second: Bitmap) =
        TransformUtils.setBackgroundAndRecycle(layout, background, first, second)

    /** A builder that starts with c. */
    @JvmStatic
    fun newBuilder(c: Char): StringBuilder = StringBuilder().append(c)

    /** The panel's humidity followed by the unit sign. */
    @JvmStatic
    fun formatHumidity(panel: DevicePanel, builder: StringBuilder, unit: Char): String =
        builder.append(panel.humidity).append(unit).toString()
}
