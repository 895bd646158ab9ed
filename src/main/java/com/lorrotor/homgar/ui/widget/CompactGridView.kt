package com.lorrotor.homgar.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * A GridView that measures all its rows, for grids placed inside a scrolling parent: it takes the
 * height of its whole content instead of one row.
 */
class CompactGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.gridViewStyle
) : GridView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The largest size a MeasureSpec can carry (30 bits), measured AT_MOST, lays out every row.
        val expandSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, expandSpec)
    }
}
