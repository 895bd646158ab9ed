package listeners

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lorrotor.homgar.R
import com.lorrotor.homgar.ui.fragment.VD201ModuleStyleFragment
import app.text.BitmapUtils

/**
 * Takes the remote background of VD201ModuleStyleFragment and treats it as the built-in one: the
 * screen's transparency and the panel mask are applied, and the result becomes the content's
 * background.
 */
class BackgroundLoadListener(private val fragment: VD201ModuleStyleFragment) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        if (!fragment.isAdded) return
        val resources = fragment.resources
        val bitmap = BitmapUtils.setBitmapAlpha(resource, fragment.transparency)
        val maskBitmap = BitmapFactory.decodeResource(resources, R.mipmap.img_bg_mask)
        val maskedBitmap = BitmapUtils.overlayBitmap(bitmap, maskBitmap)
        fragment.rlContent.background = BitmapDrawable(resources, maskedBitmap)
        maskBitmap.recycle()
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
