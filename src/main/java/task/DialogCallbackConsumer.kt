package task

import app.text.Logger
import com.lorrotor.homgar.api.http.response.SoftUpdateResultResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import io.reactivex.functions.Consumer

/**
 * The success half of VersionUtils.performSoftUpdate: the upgrade hint (kept open for a forced
 * upgrade) closes and the caller's updateSuc runs. step names the caller's request, for the log.
 */
class DialogCallbackConsumer(
    private val updateSuc: () -> Unit,
    private val step: Int,
    private val dialog: HintDialog
) : Consumer<Optional<SoftUpdateResultResponse>> {
    override fun accept(result: Optional<SoftUpdateResultResponse>) {
        Logger.info(DialogCallbackConsumer::class.java.simpleName, "request $step done: ${result.getIncludeNull()?.result}")
        if (dialog.isShowing) dialog.dismiss()
        updateSuc()
    }
}
