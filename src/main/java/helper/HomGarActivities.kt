package helper

import androidx.fragment.app.Fragment
import app.activity.ReactViewUtils
import com.lorrotor.homgar.base.HomGarBaseActivity

/** The fragment's activity when it is one of the app's activities, else null. */
fun findHomGarActivity(fragment: Fragment): HomGarBaseActivity? = ReactViewUtils.getHomGarActivity(fragment)
