package com.lorrotor.homgar.ui.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.adapter.WebSelectAdapter
import com.lorrotor.homgar.bean.UrlData

/**
 * The chart page's device and port picker: a list of the chart entries grouped by device, with
 * the current one marked. Picking an entry goes to listener.
 */
class WebSelectDialog(context: Context) : Dialog(context) {
    @JvmField
    var urlDataList: ArrayList<UrlData> = ArrayList()

    @JvmField
    var selectedData: UrlData? = null

    @JvmField
    var listener: WebSelectAdapter.OnUrlSelectListener? = null

    @JvmField
    val recyclerView: RecyclerView = RecyclerView(context)

    @JvmField
    var adapter: WebSelectAdapter? = null

    init {
        recyclerView.layoutManager = LinearLayoutManager(context)
        val root = LinearLayout(context)
        root.setBackgroundColor(context.getColor(android.R.color.white))
        val maxHeight = (context.resources.displayMetrics.heightPixels * 0.6f).toInt()
        root.addView(recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight))
        setContentView(root)
    }

    /** The list is built from the entries and the selection set before showing. */
    override fun show() {
        val selected = selectedData ?: urlDataList.firstOrNull()
        if (selected != null) {
            val listAdapter = WebSelectAdapter(context, urlDataList, selected)
            listAdapter.listener = listener
            adapter = listAdapter
            recyclerView.adapter = listAdapter
        }
        super.show()
    }

    class DialogBuilder(context: Context) {
        @JvmField
        val dialog: WebSelectDialog = WebSelectDialog(context)
    }
}
