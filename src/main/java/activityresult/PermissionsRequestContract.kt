package activityresult

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Requests the given permissions and hands back whether each was granted
 * (the platform's multiple-permissions contract); permissions already granted answer at once. The
 * result is a Map<String, Boolean>, typed Any because the screens hand it to their shared callbacks,
 * which take Any and cast.
 */
class PermissionsRequestContract : ActivityResultContract<Array<String>, Any>() {
    private val contract = ActivityResultContracts.RequestMultiplePermissions()

    override fun createIntent(context: Context, input: Array<String>): Intent = contract.createIntent(context, input)

    override fun getSynchronousResult(context: Context, input: Array<String>): SynchronousResult<Any>? =
        contract.getSynchronousResult(context, input)?.let { SynchronousResult(it.value) }

    override fun parseResult(resultCode: Int, intent: Intent?): Any = contract.parseResult(resultCode, intent)
}
