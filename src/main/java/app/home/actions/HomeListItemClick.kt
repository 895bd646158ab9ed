package app.home.actions

import android.view.View
import android.widget.AdapterView
import android.widget.PopupWindow
import app.text.PreferenceDelegate
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import app.ui.adapter.ViewUtilsKt

/**
 * Item click of HomeFragment's home list popup. A home other than the stored current one is stored
 * in homeIdPref and HomeFragment is asked to switch to it (SWITCH_HOME); the popup closes on every
 * click.
 */
class HomeListItemClick(private val popupWindow: PopupWindow, homeIdPref: PreferenceDelegate<String>) :
    (AdapterView<*>, View, Int, Long) -> Unit {

    private var currentHomeId: String by homeIdPref

    override fun invoke(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (position < Business.homeList.size && currentHomeId != Business.homeList[position].hid) {
            currentHomeId = Business.homeList[position].hid
            val msg = EventMsg()
            msg.target = "HomeFragment"
            ViewUtilsKt.setActionAndPost(msg, Action.SWITCH_HOME, msg)
        }
        popupWindow.dismiss()
    }
}
