package dialogs

import android.content.Context
import app.text.TextManager
import app.ui.adapter.ValueSelectAdapter
import com.lorrotor.homgar.ui.widget.dialog.ValueSelectDialog
import text.StringKey

/**
 * The RF power choice of a BLE controller, in the value list dialog: low (0), normal (1) and high
 * (2), with the current power ticked. A tap hands the chosen power to onSelected and closes the list.
 */
class RfPowerDialog(context: Context, power: Int, onSelected: (Int) -> Unit) {
    private val builder = ValueSelectDialog.DialogBuilder(context)

    init {
        val items = ArrayList<ValueSelectAdapter.ValueBean>()
        arrayOf(StringKey.DEVICE_LOW, StringKey.DEVICE_NORMAL, StringKey.DEVICE_HIGH).forEachIndexed { value, key ->
            items.add(ValueSelectAdapter.ValueBean(value, TextManager.lookup.getText(key)).apply { isSelect = value == power })
        }
        builder.setItems(items)
        builder.setItemClickListener { bean: ValueSelectAdapter.ValueBean -> onSelected(bean.value) }
    }

    fun show() = builder.dialog.show()
}
