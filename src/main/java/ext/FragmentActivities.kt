package ext

import androidx.fragment.app.Fragment
import app.activity.ReactViewUtils
import com.lorrotor.homgar.base.HomGarBaseActivity

/** The fragment's activity when it is one of the app's activities, else null. */
fun Fragment.homGarActivity(): HomGarBaseActivity? = ReactViewUtils.getHomGarActivity(this)

/** The fragment's activity when it is one of the app's activities, else null. */
val Fragment.reactViewActivity: HomGarBaseActivity?
    get() = ReactViewUtils.getHomGarActivity(this)
