package app.image

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.fragment.app.Fragment
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lorrotor.homgar.R

/**
 * Puts a device panel's custom background, once loaded, behind the panel's content
 * (the view R.id.llContent of the fragment's layout).
 */
class ImageLoadListener(private val fragment: Fragment) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val content = fragment.view?.findViewById<View>(R.id.llContent) ?: return
        content.background = BitmapDrawable(fragment.resources, resource)
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
