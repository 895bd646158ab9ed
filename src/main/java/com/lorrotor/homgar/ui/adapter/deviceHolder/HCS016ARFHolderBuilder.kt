/*
 * Builds the RecyclerView holders for a sub-device that reports a water leak, and shows the leak
 * icon through updateIcons. createViewHolder returns LeakStatusHolder for view type 1 and
 * LeakValueHolder otherwise. Both holders override bind to show a leaking label, and updateStatus
 * to show a red message when the device leaks or its bat value is 3. The status holder writes into
 * tvOpen and the value holder into tvWarning.
 */
package com.lorrotor.homgar.ui.adapter.deviceHolder

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.DevicePanel
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt.setTextFromResult

class HCS016ARFHolderBuilder(mContext: Context) : SubViewHolderBuilder(mContext) {

    /**
     * Both holders are stored as AlarmHolder, so both must subclass it. viewType 1 selects the
     * status layout and any other value selects the value layout.
     */
    override fun createViewHolder(viewType: Int, parent: (Int) -> View): RecyclerView.ViewHolder {
        val holder: AlarmHolder
        if (viewType == 1) {
            holder = LeakStatusHolder(mContext, parent(getLayoutRes(viewType)))
        } else {
            holder = LeakValueHolder(mContext, parent(getLayoutRes(viewType)))
        }
        return holder
    }

    override fun updateIcons(
        subDeviceBean: DevicePanel,
        isDefense: Boolean,
        alarmHolder: AlarmHolder
    ): Boolean {
        var isShow = super.updateIcons(subDeviceBean, isDefense, alarmHolder)
        // The leak flag is combined with the base result through setVisible, alongside
        // alarmHolder.ivLeaking.
        isShow = setVisible(alarmHolder.ivLeaking, subDeviceBean.isWaterLeak, isShow)
        return isShow
    }

    inner class LeakStatusHolder(context: Context, view: View) :
        BaseStatusHolder(context, view) {

        /**
         * super.bind runs first, so for a leaking device the STATUS_LEAKING text is written after
         * anything the base bind sets in this call.
         */
        override fun bind(d: DevicePanel, isEntry: Boolean) {
            super.bind(d, isEntry)
            d.apply {
                if (isWaterLeak) {
                    setTextFromResult(TextManager, StringKey.STATUS_LEAKING, tvOpen)
                }
            }
        }

        /**
         * A leak or bat 3 turns tvOpen red. The inner when tests isWaterLeak first, so a leaking
         * device with bat 3 shows STATUS_VALVE_FAULT, and only a device that does not leak shows
         * STATUS_CAN_NOT_WORK for bat 3. In the else branch tvOpen's text and color are left as
         * they were.
         */
        override fun updateStatus(subDeviceBean: DevicePanel) {
            when {
                subDeviceBean.isWaterLeak || subDeviceBean.bat == 3 -> {
                    tvOpen.setTextColor(context.resources.getColor(R.color.color_ff3d32))

                    subDeviceBean.apply {
                        when {
                            isWaterLeak -> {
                                setTextFromResult(TextManager, StringKey.STATUS_VALVE_FAULT, tvOpen)
                            }
                            bat == 3 -> {
                                setTextFromResult(TextManager, StringKey.STATUS_CAN_NOT_WORK, tvOpen)
                            }
                        }
                    }
                }
                else -> {
                    if (!isOffline) {
                        subDeviceBean.isTakeOn
                    }
                }
            }
        }
    }

    inner class LeakValueHolder(mContext: Context, itemView: View) :
        BaseTextValueHolder(mContext, itemView) {

        /**
         * Same as LeakStatusHolder.bind, but the leaking label goes to tvWarning.
         */
        override fun bind(d: DevicePanel, isEntry: Boolean) {
            super.bind(d, isEntry)
            d.apply {
                if (isWaterLeak) {
                    setTextFromResult(TextManager, StringKey.STATUS_LEAKING, tvWarning)
                }
            }
        }

        /**
         * Same order of checks as LeakStatusHolder. Here the message goes to tvWarning, which is
         * made visible while tvOffline is hidden so the two never show together in this branch.
         */
        override fun updateStatus(subDeviceBean: DevicePanel) {
            when {
                subDeviceBean.isWaterLeak || subDeviceBean.bat == 3 -> {
                    tvOffline.visibility = View.GONE
                    tvWarning.visibility = View.VISIBLE
                    tvWarning.setTextColor(context.resources.getColor(R.color.color_ff3d32))

                    subDeviceBean.apply {
                        when {
                            isWaterLeak -> {
                                setTextFromResult(TextManager, StringKey.STATUS_VALVE_FAULT, tvWarning)
                            }
                            bat == 3 -> {
                                setTextFromResult(TextManager, StringKey.STATUS_CAN_NOT_WORK, tvWarning)
                            }
                        }
                    }
                }
                else -> {
                    if (!isOffline) {
                        subDeviceBean.isTakeOn
                    }
                }
            }
        }
    }
}
