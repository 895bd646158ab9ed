package actions

import android.os.Bundle
import android.view.View
import com.lorrotor.homgar.ui.fragment.HomeFragment
import com.lorrotor.homgar.ui.fragment.home.RoomManagementFragment

/**
 * The manage-rooms button of HomeFragment opens room management for the current home (room type
 * 0, as the home settings open it). [index] is the button's number on the screen.
 */
class ManageRoomClickListener(private val fragment: HomeFragment, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val bundle = Bundle()
        bundle.putInt("type", 0)
        val roomFragment = RoomManagementFragment()
        roomFragment.arguments = bundle
        fragment.startFragment(roomFragment)
    }
}
