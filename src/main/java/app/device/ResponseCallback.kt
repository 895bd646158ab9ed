/*
 * A single RxJava Consumer routes server results and errors to one of nine handlers chosen by
 * caseId. Each handler casts owner, argument and entity to the types it expects, so a caller must
 * pair caseId with matching values, or the casts throw ClassCastException. Most success handlers
 * compare the server's homeVersion with the cached Business.mHome. When the two line up they patch
 * the cache and database in place; otherwise they post UPDATE_HOME to HomeFragment so the home is
 * fetched again. Error handlers 2, 4 and 6 log and then return control through the view or the
 * callback passed as argument. The final branch turns recent sensor data into upload flags on the
 * owner queue's models.
 */
package app.device

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.exception.ApiException
import com.lorrotor.homgar.api.http.response.AddBleSubDeviceResponse
import com.lorrotor.homgar.api.http.response.LogResponse
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.RecentDataResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.bean.BleAutoDeviceBean
import com.lorrotor.homgar.bean.BleDeviceInfo
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.Room
import com.lorrotor.homgar.bean.T4Date
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.service.HeartbeatService
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog
import db.DbManager
import app.text.BleSensorUploadQueue
import app.text.TextManager
import text.StringKey
import util.LogUtil
import util.Preference
import java.nio.ByteBuffer
import java.nio.ByteOrder

import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import app.text.Logger
/**
 * The meaning of owner and argument comes only from caseId, which is fixed at construction, so one
 * instance always runs the same handler.
 */
class ResponseCallback(val owner: Any?, val caseId: Int, val argument: Any?) : Consumer<Any> {
    /**
     * entity is an Optional payload for success cases and a Throwable for error cases; any caseId
     * other than 0 to 7 falls into the recent-data branch at the end.
     */
    override fun accept(entity: Any?) {
        when (caseId) {
            0->{
                owner as AccountSettingsPresenter ; argument as String ; entity as Optional<LogResponse>
                owner.view?.hideLoading()
                // logUpload is delegated to a Preference keyed by the user's UID, so each
                // assignment persists the value. An empty Optional makes get() throw
                // NoSuchElementException, which is caught, and 0 is stored instead.
                var logUpload: Int by Preference("${Business.UID}-log_upload", 0)
                try{
                    val respLog = entity.get().log
                    logUpload = respLog
                }catch (e1 : NoSuchElementException){
                    LogUtil.debug(owner.tag, e1.stackTraceToString())
                    logUpload = 0
                }
                val user = Business.mUser
                if (user != null) {
                    // argument is the new nickname; it reaches the cached user and the database
                    // only when a user is loaded, but the view is told of success either way.
                    user.nickname = argument
                    DbManager.updateUser(user)
                }
                owner.view?.onSetNicknameSuccess()

            }
            1-> {
                owner as BleDevicePresenter ; argument as BleAutoDeviceBean ; entity as Optional<AddBleSubDeviceResponse>
                Logger.info(owner.tag, "添加蓝牙子设备成功, $entity")

                val responseData = entity.get()
                val subDevice = responseData.device
                subDevice.enabled = 1
                val mid = subDevice.mid
                // The server's mid and addr are copied into the bean before the view is notified,
                // so onDeviceAdded sees the ids assigned by the server.
                argument.mid = mid!!
                argument.addr = subDevice.addr
                owner.view?.onDeviceAdded(argument)
                Business.apply {
                    if (Business.mHome != null) {
                        val home = Business.mHome
                        // The versions count as matching only when the response is exactly one
                        // above the local version, meaning this add was the only change. For
                        // example, local 5 and response 6 patch the cache in place, while response
                        // 7 means another change happened, so the home is fetched again.
                        val hasSameVer =
                            if (home != null) responseData.homeVersion - 1 == home.homeVersion else false
                        if (hasSameVer) {   //数据版本一致, 更新本地设备
                            // The parent main device is found by the sub device's mid, with an
                            // empty string used when mid is null.
                            val temp = Business.getMainDevice(
                                subDevice.mid ?: ""
                            )
                            if (temp != null) {
                                temp.run {
                                    // An existing list is appended in place, a missing one
                                    // is started; either way the device is written back.
                                    if (!this.subDevices.isNullOrEmpty()) {
                                        this.subDevices?.add(subDevice)
                                    } else {
                                        this.subDevices = arrayListOf(subDevice)
                                    }
                                    Business.updateMainDevice(this)
                                    DbManager.updateMainDevice(this)
                                }
                                val msg = EventMsg().apply {
                                    mode = "multi"
                                    action = Action.UPDATE_HOME_FRAGMENT
                                }
                                EventBus.getDefault().post(msg)
                                //更新homeVersion
                                Business.updateCurrentHomeParamVer(responseData.homeVersion)
                            } else {
                                // When the parent is not cached, the whole home is reloaded and
                                // the local homeVersion is left unchanged.
                                val msg_t = EventMsg().apply {
                                    target = "HomeFragment"
                                    action = Action.UPDATE_HOME
                                }
                                EventBus.getDefault().post(msg_t)
                            }
                        } else {    //数据版本不一致, 重新拉取
                            val msg_t = EventMsg().apply {
                                target = "HomeFragment"
                                action = Action.UPDATE_HOME
                            }
                            EventBus.getDefault().post(msg_t)
                        }
                    }
                }


            }
            2->{
                // Case 2 is an error path: ApiException logs its display message, any other
                // Throwable logs its stack trace, and the view gets the device's did in both
                // cases.
                owner as AttributeReportPresenter ; argument as BleDeviceInfo ; entity as Throwable
                if (entity is ApiException) {
                    LogUtil.debug(owner.tag, entity.displayMessage)
                } else LogUtil.debug(owner.tag, entity.stackTraceToString())
                owner.view?.onError(argument.did)
            }
            3->{
                owner as ConsoleSettingsPresenter ; argument as String ; entity as Optional<ParamVerResponse>
                owner.view?.hideLoading()
                val data = entity.get()
                val home = Business.mHome
                // This uses the same one-step version rule as case 1: only a response exactly one
                // above the local homeVersion lets the deletion be applied locally.
                val hasSameVer =
                    if (home != null) (data.homeVersion - 1) == home.homeVersion else false
                if (hasSameVer) {
                    // argument is the mid of the removed main device; it is dropped from the
                    // database and from the Business cache together with its status.
                    DbManager.deleteMainDevice(argument)
                    Business.run {
                        deleteMainDevice(argument)
                        deleteStatus(argument)
                        updateCurrentHomeParamVer(data.homeVersion)
                    }


                    val rooms: ArrayList<Room> = Business.mHome?.rooms ?: ArrayList()
                    rooms.forEachIndexed { index, room ->
                        if (!room.devices.isNullOrEmpty()) {
                            // room.devices is a comma-separated list of entries, split into a
                            // mutable list so entries can be removed while iterating.
                            val devicesList: ArrayList<String> =
                                room.devices?.split(",")?.toList()
                                    ?.toMutableList() as ArrayList<String>? ?: ArrayList<String>()
                            val iterator = devicesList.listIterator()
                            while (iterator.hasNext()) {
                                val next = iterator.next()
                                // A room entry of the deleted device (its id, or its id before a
                                // "-" or "#") is removed; another id it begins goes on.
                                if (next.split('-', '#')[0] == argument)
                                    iterator.remove()
                            }
                            // The remaining entries are joined with commas and no trailing comma.
                            // For example, ["A","C"] becomes "A,C", and an emptied list becomes an
                            // empty string.
                            var sb = ""
                            for (i in devicesList.indices) {
                                sb += if (i == devicesList.size - 1) devicesList[i] else "${devicesList[i]},"
                            }
                            rooms[index].devices = sb
                        }
                    }
                    Business.run {
                        mHome?.rooms = rooms
                        // The home is saved through the owner's limiter only after every room has
                        // been rewritten, and setSubInfo then runs against the updated home.
                        mHome?.let { owner.limiter.saveHome(it) }
                        setSubInfo()
                    }

                    val msg = EventMsg().apply {
                        mode = "multi"
                        action = Action.UPDATE_HOME_FRAGMENT
                    }
                    EventBus.getDefault().post(msg)
                } else {
                    val msg = EventMsg().apply {
                        target = "HomeFragment"
                        action = Action.UPDATE_HOME
                    }
                    EventBus.getDefault().post(msg)
                }
                // onFinish runs on both the patch path and the reload path.
                owner.view?.onFinish()
            }
            4->{
                // In case 4, argument is a completion callback that runs after the error message
                // has been shown.
                owner as BleDevicePresenter ; argument as () -> Unit ; entity as Throwable
                if (entity is ApiException) {
                    owner.view?.showMessage(entity.displayMessage)
                } else {
                    LogUtil.debug(owner.tag, entity.stackTraceToString())
                    owner.view?.showMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR))
                }
                argument.invoke()
            }
            5->{
                // The Duration may be null and is passed to the view unchanged, after a home
                // reload has been requested.
                owner as DeviceSettingsPresenter ; argument as RainDelaySelectDialog.Duration? ; entity as Optional<Void?>
                owner.view?.hideLoading()
                val msg = EventMsg().apply {
                    target = "HomeFragment"
                    action = Action.UPDATE_HOME
                }
                EventBus.getDefault().post(msg)
                owner.view?.onRainDelaySelected(argument)
            }
            6->{
                // Case 6 only logs the failure, then runs the callback so the caller can continue.
                owner as LanguageUpdatePresenter ; argument as () -> Unit ; entity as Throwable
                if (entity is ApiException) LogUtil.debug(owner.tag,"updateAgreeVer:${entity.displayMessage}")
                else LogUtil.debug(owner.tag,"updateAgreeVer:$entity")
                argument.invoke()
            }
            7->{
                // In case 7, argument is the locally current home and entity is the server's full
                // home list.
                owner as HeartbeatService ; argument as Home ; entity as Optional<ArrayList<Home>>
                val data = entity.get()
                val deleteList = ArrayList<Home>()
                var isCurrentDel = false
                LogUtil.debug(owner.tag,"loacal home hid:${argument.hid}, homeVersion:${argument.homeVersion}")
                // For the matching hid, a version difference in either direction requests a full
                // reload, while an equal version only refreshes the fragment.
                data.forEach { home ->
                    if (home.hid == argument.hid) {
                        isCurrentDel = true
                        //当前hid数据版本号不一致, 更新home数据
                        if (home.homeVersion != argument.homeVersion) {
                            val msg = EventMsg().apply {
                                target = "HomeFragment"
                                action = Action.UPDATE_HOME
                            }
                            EventBus.getDefault().post(msg)
                        } else {
                            val msg = EventMsg().apply {
                                mode = "multi"
                                action = Action.UPDATE_HOME_FRAGMENT
                            }
                            EventBus.getDefault().post(msg)
                        }
                    }
                }
                //当前hid已被删除, 切换到新hid
                if (!isCurrentDel) {
                    // The current home is missing from the server list, so the stored current-home
                    // preference is moved to the first server home, or set to an empty string when
                    // the list is empty.
                    var currentHome: String by Preference("${Business.SHARE_TARGET}-current_home_${Business.UID}", "")
                    if (data.isNotEmpty()) currentHome = data[0].hid //第一个hid
                    else currentHome = ""
                    deleteList.add(argument.copy())
                }
                //本地存在但服务端已删除的hid
                for (i in 0 until Business.homeList.size) {
                    if (Business.homeList[i].hid != argument.hid) {
                        var isExistHid = false
                        for (j in data.indices) {
                            if (data[j].hid == Business.homeList[i].hid) {
                                isExistHid = true
                                break
                            }
                        }
                        if (!isExistHid) deleteList.add(Business.homeList[i].copy())
                    }
                }
                //通知删除Home
                for (home in deleteList) {
                    val msg_1 = EventMsg().apply {
                        mode = "multi"
                        action = Action.HOME_DELETE_PUSH
                        data1 = home.hid
                        data2 = home.homeName
                    }
                    EventBus.getDefault().post(msg_1)
                }
                //更新本地缓存
                DbManager.saveHomeList(Business.UID, data)
                val homeList = DbManager.getHomeList(Business.UID) ?: ArrayList()
                Business.homeList = homeList  //更新home
                //通知主页更新HomeList
                val msg_2 = EventMsg().apply {
                    target = "MainFragment"
                    action = Action.UPDATE_HOME_LIST
                }
                EventBus.getDefault().post(msg_2)
            }
        else->{    //获取蓝牙设备实时数据
            // The last branch uses argument as a callback that receives whether any model still
            // needs uploading.
            owner as BleSensorUploadQueue ; argument as (Boolean) -> Unit ; entity as Optional<ArrayList<RecentDataResponse>>
            val data = entity.get()
            LogUtil.debug(owner.tag, "getRecentData suc")
            if (data.size > 0) {
                for (it in data) {
                    var lastTime: Long = 0
                    if (it.data.size > 0) {
                        var lastServerTime: Long = 0
                        val modes = it.data[0]
                        // The time is read from the first record only; a null param gives a server
                        // time of 0.
                        if (modes.param == null) lastServerTime = 0
                        else {
                            val param = modes.param!!
                            // param is hex with two characters per byte, and an odd trailing
                            // character is ignored. For example, "1027" gives bytes 0x10 and 0x27,
                            // which are padded to eight bytes and read little-endian as 0x2710, or
                            // 10000.
                            val length = param.length / 2
                            val temp = ByteArray(length)
                            for (i in 0 until length) {
                                temp[i] = (param.substring(i * 2, i * 2 + 2).toInt(16) and 0xff).toByte()
                            }
                            //不足8字节时补0, 按小端解析
                            val arrays = ByteArray(if (length >= 8) length else 8)
                            // A param longer than eight bytes keeps its full length, but getLong
                            // reads only the first eight.
                            for (i in 0 until length) {
                                if (i < arrays.size) arrays[i] = temp[i]
                            }
                            val arrayBuffer = ByteBuffer.wrap(arrays)
                            arrayBuffer.order(ByteOrder.LITTLE_ENDIAN)
                            lastServerTime = arrayBuffer.getLong()
                        }
                        // The fixed offset turns the parsed value into lastTime, which is then
                        // compared with dateTime.timeStamp.
                        lastTime = (1577836800 + lastServerTime)
                        LogUtil.debug(owner.tag, "lastServerTime=$lastServerTime, lastTime=$lastTime")
                        val dateTime: T4Date = T4Date.getT4DateCurrentTimeWithSecond()
                        // A gap of more than 3600 sets the flag to 2, and anything else sets it to
                        // 5. Only the first model matching both the mid string and addr is
                        // changed.
                        if (dateTime.timeStamp - lastTime > 3600) {
                            for (i in owner.models) {
                                if (i.mid == it.mid.toString()) {
                                    if (i.addr == it.addr) {
                                        i.uploadFlag =
                                            2  //超过60分钟没有更新数据
                                        break
                                    }
                                }
                            }
                        } else {
                            for (i in owner.models) {
                                if (i.mid == it.mid.toString()) {
                                    if (i.addr == it.addr) {
                                        i.uploadFlag = 5
                                        break
                                    }
                                }
                            }
                        }
                    } else {
                        // An entry with no data records marks its model with flag 2.
                        for (i in owner.models) {
                            if (i.mid == it.mid.toString()) {
                                if (i.addr == it.addr) {
                                    i.uploadFlag = 2
                                    break
                                }
                            }
                        }
                    }
                }
            }
            // Every model flagged 2, 4 or 7 is collected, including flags this call did not set,
            // and the callback receives true when there is at least one.
            val list = ArrayList<BleSensorUploadQueue.BleSensorModel>()
            for (i in owner.models) {
                if (i.uploadFlag == 2 || i.uploadFlag == 4 || i.uploadFlag == 7) {
                    list.add(i)
                }
            }
            argument.invoke(list.isNotEmpty())
        }
    }
}
}
