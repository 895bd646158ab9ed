package fragments

import androidx.fragment.app.Fragment
import app.activity.ReactViewUtils
import com.lorrotor.homgar.base.HomGarBaseActivity

/** The fragment's activity when it is one of the app's activities, else null. */
val Fragment.hwsActivity: HomGarBaseActivity?
    get() = ReactViewUtils.getHomGarActivity(this)
