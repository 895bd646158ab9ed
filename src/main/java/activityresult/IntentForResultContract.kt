package activityresult

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Starts the given intent for a result and hands back the result code and data
 * (the platform's start-for-result contract). The result is an ActivityResult, typed Any because
 * the screens hand it to their shared callbacks, which take Any and cast.
 */
class IntentForResultContract : ActivityResultContract<Intent, Any>() {
    private val contract = ActivityResultContracts.StartActivityForResult()

    override fun createIntent(context: Context, input: Intent): Intent = contract.createIntent(context, input)

    override fun parseResult(resultCode: Int, intent: Intent?): Any = contract.parseResult(resultCode, intent)
}
