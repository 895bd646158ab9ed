package extensions

import androidx.fragment.app.Fragment
import app.activity.ReactViewUtils
import com.lorrotor.homgar.base.HomGarBaseActivity

/** The fragment's HomGarBaseActivity, or null when detached or hosted elsewhere (ReactViewUtils.getHomGarActivity). */
val Fragment.homgarActivity: HomGarBaseActivity?
    get() = ReactViewUtils.getHomGarActivity(this)
