package app.activity

import androidx.fragment.app.Fragment
import com.lorrotor.homgar.base.HomGarBaseActivity

/** The fragment's activity when it is one of the app's activities, else null. */
fun Fragment.requireHomGarActivity(): HomGarBaseActivity? = ReactViewUtils.getHomGarActivity(this)
