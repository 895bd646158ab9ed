package handler

import app.dialog.MiscUtils
import app.text.Logger
import com.lorrotor.homgar.utils.VersionUtils
import io.reactivex.functions.Consumer

/**
 * The failure half of VersionUtils.startSoftUpdate's firmware check. The check runs unasked, so a
 * failure only goes to the log, under the helper's tag.
 */
class UpdateCheckErrorConsumer(private val owner: VersionUtils) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        MiscUtils.logThrowable(throwable, Logger.instance, owner.TAG)
    }
}
