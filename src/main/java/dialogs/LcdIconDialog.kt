package dialogs

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.ui.widget.dialog.BaseDialog
import text.StringKey

/**
 * Picks the LCD icon a weather station shows for a module: 0 is none, 1..7 the icons in the order
 * HWS388WRFModuleStyleFragment draws them (outdoor, baby, garden, swimming pool, pet, wine cellar,
 * study). The current one is marked; a tap reports its index and closes the dialog.
 */
class LcdIconDialog(context: Context, private val selected: Int, private val onSelect: (Int) -> Unit) : BaseDialog(context) {

    private val icons = intArrayOf(
        R.mipmap.icon_lcd_outdoor, R.mipmap.icon_lcd_baby, R.mipmap.icon_lcd_garden,
        R.mipmap.icon_lcd_swimming_pool, R.mipmap.icon_lcd_pet, R.mipmap.icon_lcd_wine_cellar,
        R.mipmap.icon_lcd_study
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        list.setBackgroundColor(Color.WHITE)
        for (index in 0..icons.size) {
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(padding, padding, padding, padding)
            if (index == 0) {
                val none = TextView(context)
                none.text = TextManager.getText(StringKey.DEVICE_BAT_NONE)
                row.addView(none)
            } else {
                val icon = ImageView(context)
                icon.setImageResource(icons[index - 1])
                row.addView(icon)
            }
            if (index == selected) {
                row.setBackgroundColor(Color.LTGRAY)
            }
            row.setOnClickListener {
                onSelect(index)
                dismiss()
            }
            list.addView(row)
        }
        setContentView(list)
    }
}
