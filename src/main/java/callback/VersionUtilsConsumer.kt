package callback

import app.text.Logger
import app.text.TextManager
import app.text.ToastUtil
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.utils.VersionUtils
import io.reactivex.functions.Consumer
import text.StringKey

/**
 * The failure half of VersionUtils.performSoftUpdate (the upgrade the user confirmed): the server's
 * message, or the unknown error, shows as a toast. step names the caller's request, for the log.
 */
class VersionUtilsConsumer(private val owner: VersionUtils, private val step: Int) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Logger.logError(owner.TAG, "request $step failed: $throwable")
        ToastUtil.showShortToast(
            if (throwable is ApiException) throwable.displayMessage
            else TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR)
        )
    }
}
