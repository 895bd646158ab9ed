package activityresult

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Requests the given permissions and hands back whether each was granted
 * (the platform's multiple-permissions contract); permissions already granted answer at once.
 */
class PermissionsRequestContract : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    private val contract = ActivityResultContracts.RequestMultiplePermissions()

    override fun createIntent(context: Context, input: Array<String>): Intent = contract.createIntent(context, input)

    override fun getSynchronousResult(context: Context, input: Array<String>): SynchronousResult<Map<String, Boolean>>? =
        contract.getSynchronousResult(context, input)

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> = contract.parseResult(resultCode, intent)
}
