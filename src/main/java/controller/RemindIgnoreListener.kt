package controller

import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.utils.VersionUtils
import kotlin.jvm.internal.Ref

/**
 * Ignore in BleControllerFragment's firmware upgrade prompt: this version is stored as ignored for
 * the sub-device [sid], so the prompt does not come back for it, and the prompt closes.
 */
class RemindIgnoreListener(
    private val fragment: BleControllerFragment,
    private val versionUtils: VersionUtils,
    private val sid: Ref.ObjectRef<String?>,
    private val version: String
) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        versionUtils.updateSubDeviceIgnoreVer(sid.element ?: "", version)
        dialog.dismiss()
    }
}
