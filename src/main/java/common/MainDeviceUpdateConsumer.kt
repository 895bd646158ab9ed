package common

import com.lorrotor.homgar.api.http.response.SoftUpdateResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.utils.VersionUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.functions.Consumer

/**
 * The answer to VersionUtils.startSoftUpdate's main-device firmware check. The upgrade hint shows
 * when updateMode is above 0 and the offered version is not the one ignored for this mid (type 0
 * entry), or when updateMode is 2, which no ignore skips. No answer or no info shows nothing.
 */
class MainDeviceUpdateConsumer(
    private val owner: VersionUtils,
    private val mid: String,
    private val type: Int,
    private val activity: HomGarBaseActivity,
    private val updateSuc: () -> Unit
) : Consumer<Optional<SoftUpdateResponse>> {
    override fun accept(result: Optional<SoftUpdateResponse>) {
        val info = result.getIncludeNull()?.info ?: return
        val ignored = if (owner.ignoreStr.isEmpty()) "" else {
            val list: ArrayList<VersionUtils.DeviceIgnoreVer> = Gson().fromJson(owner.ignoreStr,
                object : TypeToken<ArrayList<VersionUtils.DeviceIgnoreVer>>() {}.type) ?: arrayListOf()
            list.firstOrNull { it.id == mid && it.type == 0 }?.version ?: ""
        }
        if ((ignored != info.versionName || info.updateMode == 2) && info.updateMode > 0) {
            owner.showUpgradeHint(mid, type, activity, info.updateMode, info.versionName, updateSuc)
        }
    }
}
