/*
 * A bottom sheet that shows whether the Bluetooth permissions are granted and offers the next
 * step. Each show call picks the permission set for the running Android version and checks it. It
 * then restyles the permission row and the turn-on hint to match, and shows the dialog if it is
 * not already showing. DialogBuilder sets cancelability and the two callbacks, which default to
 * empty actions.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog.BluetoothPermissionDismissListener
import com.lorrotor.homgar.R
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import listener.bindClick
import util.hasPermissions
import util.permissionsAndroid12
import util.permissionsAndroid9
import util.permissionsDefault

class BluetoothPermissionDialog(context: Context) : BaseDialog(context) {

    val titleText: TextView
    val hintText: TextView
    val allowText: TextView
    val permissionButtonLayout: LinearLayout
    val permissionButtonText: TextView
    val permissionIcon: ImageView
    val openHintText: TextView


    /**
     * 权限管理按钮
     *
     */
    var onSettingsClick: () -> Unit = EmptyDefaultAction

    /**
     * 去开启蓝牙按钮
     *
     */
    var onGrantedClick: () -> Unit = EmptyAction

    init {
        setContentView(R.layout.dialog_start_bluetooth_hint)

        window?.setGravity(Gravity.BOTTOM)
        window?.setWindowAnimations(R.style.dialog_animation)

        val params = window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = params

        // The close button is kept only as a local, and its click is bound to
        // BluetoothPermissionDismissListener with this dialog.
        val ibHint: ImageButton = findViewById(R.id.ibClose)
        titleText = findViewById(R.id.tvTitle)
        hintText = findViewById(R.id.tvTitleHint)
        allowText = findViewById(R.id.tvAllowPermission)
        permissionButtonLayout = findViewById(R.id.lyPermissionBtn)
        permissionButtonText = findViewById(R.id.tvPermissionBtn)
        permissionIcon = findViewById(R.id.ivPermissionBtn)
        openHintText = findViewById(R.id.tvOpenHint)

        setTextFromResult(TextManager, StringKey.BLUETOOTH_PERM_TITLE, titleText)
        hintText.text = TextManager.getText(StringKey.BLUETOOTH_PERM_HINT)
        allowText.text = TextManager.getText(StringKey.ALLOW_BLUETOOTH_PERM_HINT)
        openHintText.text = TextManager.getText(StringKey.TURN_ON_BLUETOOTH)

        ibHint.bindClick(BluetoothPermissionDismissListener(this))
    }

    /**
     * It can be called again while visible to refresh the state, because super.show runs only when
     * the dialog is not yet showing.
     */
    override fun show() {


        // Android 12 (API 31) and later use permissionsAndroid12, Android 9 to 11 use
        // permissionsAndroid9, and older versions use permissionsDefault.
        val permissions = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                permissionsAndroid12
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                permissionsAndroid9
            else ->
                permissionsDefault
        }

        val all = hasPermissions(context, *permissions)

        // When granted, the row shows the enabled text and styling and does nothing on tap, and
        // the hint runs onGrantedClick. When not granted, the row runs onSettingsClick and the
        // hint does nothing.
        if(all) {
            setTextFromResult(TextManager, StringKey.DEVICE_ENABLE, permissionButtonText)
            permissionButtonText.setTextColor(Color.parseColor("#00B42A"))
            permissionIcon.setImageResource(R.mipmap.img_save_green)
            permissionButtonLayout.bindClick(EmptyViewClick)
            // These lambdas read the callback property at tap time, so a listener set after show
            // still takes effect.
            openHintText.bindClick { onGrantedClick.invoke() }
        } else {
            setTextFromResult(TextManager, StringKey.PERM_GO_SET, permissionButtonText)
            permissionButtonText.setTextColor(Color.parseColor("#FF7D00"))
            permissionIcon.setImageResource(R.mipmap.img_right_orange)
            permissionButtonLayout.bindClick { onSettingsClick.invoke() }
            openHintText.bindClick(EmptyViewClickHint)
        }

        if(!isShowing) {
            super.show()
        }
    }

    class DialogBuilder(context: Context) {

        val dialog: BluetoothPermissionDialog = BluetoothPermissionDialog(context)

        /**
         * Each setter returns the builder, so calls can be chained before the dialog is shown.
         */
        fun setDialogCancelable(cancelable: Boolean): DialogBuilder {
            dialog.setCancelable(cancelable)
            return this
        }

        fun setCgSettingListener(listener: () -> Unit): DialogBuilder {
            dialog.onSettingsClick = listener
            return this
        }

        fun setLocationListener(listener: () -> Unit): DialogBuilder {
            dialog.onGrantedClick = listener
            return this
        }
    }

}
