package listener

import android.view.View
import app.text.Logger
import com.lorrotor.homgar.ui.activity.SplashActivity

/**
 * Told when the splash content is laid out anew. Nothing in the tree says more of its job than its
 * name and its registration on the splash content, so it reports each new size to the log under the
 * activity's tag.
 */
class SplashLayoutChangeListener(private val activity: SplashActivity) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // A move without a resize is not reported.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            Logger.logError(activity.tag, "splash content laid out: ${right - left}x${bottom - top}")
        }
    }
}
