/*
 * Checks devices for software updates, prompts the user, and remembers versions the user chose to
 * ignore. startSoftUpdate asks the server about a main device (type 0) or a sub device and hands
 * the result to consumer objects. showUpgradeHint builds the prompt: its negative button either
 * exits the page or records the ignored version, and its confirm button starts the update through
 * performSoftUpdate. Ignored versions live in one preference string holding a JSON list that is
 * read, modified and written back whole. hintDialog is shared so that only one prompt is visible
 * at a time.
 */
package com.lorrotor.homgar.utils

import android.annotation.SuppressLint
import callback.VersionUtilsConsumer
import app.ui.ClickBinder
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.HomGarBaseActivity
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.text.TextManager
import common.MainDeviceUpdateConsumer
import app.text.PreferenceDelegate
import common.SoftUpdateErrorConsumer
import text.StringKey
import common.SubDeviceUpdateConsumer
import handler.UpdateCheckErrorConsumer
import task.DialogCallbackConsumer

class VersionUtils {

    /**
     * type 0 marks a main device keyed by mid, and type 1 a sub device keyed by sid; version is
     * the last version ignored.
     */
    data class DeviceIgnoreVer(var id: String, var type: Int, var version: String)

    val TAG: String = VersionUtils::class.java.simpleName

    // JSON list of the ignored device versions
    var ignoreStr by PreferenceDelegate("ble_device_ignore_ver", "")

    /**
     * Last prompt shown; showUpgradeHint checks it to avoid stacking dialogs.
     */
    var hintDialog: HintDialog?=null

    /**
     * Returns the ignored version for a sub device, or "" when nothing is stored or no entry
     * matches; for example, with [{id:"s1",type:1,version:"2.0"}], "s1" gives "2.0".
     */
    fun getSubDeviceIgnoreVer(sid:String): String {
        if (ignoreStr.isEmpty()){
           return ""
        }
        val gson=Gson()
        val mainListTmp: ArrayList<DeviceIgnoreVer> = gson.fromJson(ignoreStr,object :
            TypeToken<ArrayList<DeviceIgnoreVer>>(){}.type)?:arrayListOf()
        // Matches only type 1 entries, so a main-device entry with the same id is not returned.
        return mainListTmp.firstOrNull { it.id==sid && it.type==1 }?.version?:""
    }

    @SuppressLint("CheckResult")
    /** type :0:主设备 其他:子设备 */
    fun startSoftUpdate(mid:String, type:Int, mContext: HomGarBaseActivity, updateSuc: () -> Unit){
        // A client is created on every call with the current Business.mToken.
        val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)
        if (type==0){
            configuration(
                client.getDeviceSoftUpdate(mid)
            ).subscribe(
                MainDeviceUpdateConsumer(this, mid,type,mContext,updateSuc),
                UpdateCheckErrorConsumer(this)
            )
        }else{
            // If no sub device matches mid and type, returns without sending a request or calling
            // updateSuc.
            val subType=Business.getSubDevice(mid, type)?:return
            configuration(
                client.getSubDeviceSoftUpdate(subType.sid)
            ).subscribe(
                SubDeviceUpdateConsumer(this, subType,mid,type,mContext,updateSuc),
                SoftUpdateErrorConsumer(this,2)
            )
        }
    }

    /**
     * mode 2 makes the negative button close the activity and keeps the dialog open after confirm;
     * other modes record the ignored version and close on either button.
     */
    fun showUpgradeHint(
        mid: String,
        type: Int,
        activity: HomGarBaseActivity,
        mode:Int,
        version:String,
        updateSuc: () -> Unit
    ){
        // Returns early while a prompt is showing, so repeated checks do not open several dialogs.
        hintDialog?.let {
            if (it.isShowing){
                return
            }
        }
        val buttonIgnore=
            if (mode==2) TextManager.TextLookup.getText(StringKey.BUTTON_EXIT_UPGRADE) else TextManager.TextLookup.getText(
                StringKey.BUTTON_IGNORE
            )
        val upgradeHint=
            if (mode==2) TextManager.TextLookup.getText(StringKey.DEVICE_UPGRADE_REMIND_HINT) else TextManager.TextLookup.getText(
                StringKey.DEVICE_UPGRADE_REMIND_IGNORE_HINT
            )
        val dialogBuilder=HintDialog.DialogBuilder(activity.hostContext)
        dialogBuilder.setContent(upgradeHint)
        dialogBuilder.setNegativeButton(buttonIgnore){
            if (mode==2){ // mode 为 2 时退出页面
                activity.finish()
            }else{
                when(type){
                    0->{
                        //主设备忽略方法
                        val gson=Gson()
                        // An empty preference skips Gson and starts a new list.
                        val mainListTmp: ArrayList<DeviceIgnoreVer>? =
                            if (ignoreStr.isNotEmpty()) gson.fromJson(ignoreStr,object :
                                TypeToken<ArrayList<DeviceIgnoreVer>>(){}.type) else null
                        val mainList: ArrayList<DeviceIgnoreVer> = mainListTmp?: arrayListOf()
                        // Updates an existing entry in place, so ignoring a main device again
                        // replaces its version instead of adding another entry.
                        val oldDevice=mainList.find { it.id==mid && it.type==0 }
                        if (oldDevice==null){
                            mainList.add(DeviceIgnoreVer(mid,0,version))
                        }else{
                            oldDevice.version=version
                        }
                        ignoreStr=gson.toJson(mainList)
                    }
                    else->{
                        //子设备忽略方法
                        Business.getSubDevice(mid, type)?.sid?.let { sid->
                            updateSubDeviceIgnoreVer(sid, version)
                        }
                    }
                }
            }
            it.dismiss()
        }
        val confirmText = TextManager.TextLookup.getText(StringKey.BUTTON_CONFIRM_TEXT)
        val onConfirm: (HintDialog) -> Unit = {
            when(type){
                0->{
                    //主设备更新
                    performSoftUpdate(mid, type, it, updateSuc)
                }
                else->{
                    //子设备更新
                    val modelCode= Business.getMainDevice(mid)?.modelCode
                    // For modelCode 0, only the success callback runs, with no update request.
                    if (modelCode==0){
                        updateSuc.invoke()
                    }else{
                        performSoftUpdate(mid, type, it, updateSuc)
                    }
                }
            }
            if (mode!=2) { it.dismiss() }
        }
        dialogBuilder.dialog.confirmButton.text = confirmText
        // Confirm is bound directly on the dialog's button, and the handler receives the dialog
        // itself.
        ClickBinder.bind(dialogBuilder.dialog.confirmButton) { onConfirm(dialogBuilder.dialog) }
        // With back-press and outside-touch cancelling disabled, only the two buttons or activity
        // exit close the prompt.
        dialogBuilder.dialog.setCancelable(false)
        dialogBuilder.dialog.setCanceledOnTouchOutside(false)
        // Stored before showing so the next call's isShowing check sees this dialog.
        hintDialog=dialogBuilder.fitHintGravity(false)
        hintDialog?.show()
    }

    /**
     * Same read-modify-write as the main-device branch, but with type 1 keyed by sid;
     * getSubDeviceIgnoreVer reads these entries.
     */
    fun updateSubDeviceIgnoreVer(sid:String, ver:String){
        val gson=Gson()
        val mainListTmp: ArrayList<DeviceIgnoreVer>? =
            if (ignoreStr.isNotEmpty()) gson.fromJson(ignoreStr,object :
                TypeToken<ArrayList<DeviceIgnoreVer>>(){}.type) else null
        val mainList: ArrayList<DeviceIgnoreVer> = mainListTmp?: arrayListOf()
        val oldDevice=mainList.find { it.id==sid && it.type==1 }
        if (oldDevice==null){
            mainList.add(DeviceIgnoreVer(sid,1,ver))
        }else{
            oldDevice.version=ver
        }
        ignoreStr=gson.toJson(mainList)
    }

    /**
     * Sends the update command for mid and type; the open dialog is passed to the success consumer
     * together with updateSuc.
     */
    fun performSoftUpdate(
        mid: String, type: Int,
        it: HintDialog,
        updateSuc: () -> Unit
    ){
        configuration(
            ServiceGenerator.createHomgarService(Business.mToken)
                .doDeviceSoftUpdate(mid, type)
        ).subscribe(
            DialogCallbackConsumer(updateSuc,11,it),
            VersionUtilsConsumer(this,29)
        )
    }
}
