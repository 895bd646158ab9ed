/*
 * Decides from the server's firmware answer whether to offer an upgrade for a sub-device, and
 * hands the hint to the owner under the gateway's mid and type.
 */
package common

import com.lorrotor.homgar.api.http.response.SoftUpdateResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.bean.SubDevice
import com.lorrotor.homgar.utils.VersionUtils
import io.reactivex.functions.Consumer

/**
 * The answer to VersionUtils.startSoftUpdate's sub-device firmware check: as for a main device,
 * with the version ignored for the sub-device's sid.
 */
class SubDeviceUpdateConsumer(
    private val owner: VersionUtils,
    private val subDevice: SubDevice,
    private val mid: String,
    private val type: Int,
    private val activity: HomGarBaseActivity,
    private val updateSuc: () -> Unit
) : Consumer<Optional<SoftUpdateResponse>> {
    override fun accept(result: Optional<SoftUpdateResponse>) {
        // No answer, or an answer without info, shows nothing.
        val info = result.getIncludeNull()?.info ?: return
        val ignored = owner.getSubDeviceIgnoreVer(subDevice.sid)
        // For example, with 1.2 both ignored and offered, mode 1 shows nothing and mode 2 still
        // shows the hint; mode 0 never shows it.
        if ((ignored != info.versionName || info.updateMode == 2) && info.updateMode > 0) {
            owner.showUpgradeHint(mid, type, activity, info.updateMode, info.versionName, updateSuc)
        }
    }
}
