package ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.LinearLayout
import app.helpers.TransformUtils

// Sets the layout's background and recycles the two bitmaps it was built from (see TransformUtils).
fun LinearLayout.setBackgroundAndRecycle(drawable: BitmapDrawable, oldBitmap: Bitmap, recycledBitmap: Bitmap) =
    TransformUtils.setBackgroundAndRecycle(this, drawable, oldBitmap, recycledBitmap)
