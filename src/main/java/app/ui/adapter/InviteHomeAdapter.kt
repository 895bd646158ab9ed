/*
 * Lists pending home invitations in an AdapterView, one row per InviteHomeBean, and sends each
 * row's accept and decline taps to one optional InviteActionListener. getView reuses recycled rows
 * through the InvitationViewHolder kept in the view tag. It fills localized title, content and
 * button text from TextManager and rebinds both buttons to the current row's bean. setInvites
 * replaces the whole list and triggers a redraw.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.TextView
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.InviteHomeBean
import listener.bindClick

class InviteHomeAdapter (
    private val context: Context,
    datas: ArrayList<InviteHomeBean>
) : BaseAdapter() {

    interface InviteActionListener {
        fun onAccept(invite: InviteHomeBean)
        fun onDecline(invite: InviteHomeBean)
    }

    /**
     * Held by reference, not copied; setInvites swaps it, and since getItemId is just the
     * position, ids shift whenever the list does.
     */
    private var invites: ArrayList<InviteHomeBean> = datas
    /**
     * While this is null, taps on either button do nothing.
     */
    var listener: InviteActionListener? = null

    fun setInvites(notices: ArrayList<InviteHomeBean>) {
        this.invites = notices
        notifyDataSetChanged()
    }

    override fun getCount(): Int = invites.size

    override fun getItem(position: Int): Any = invites[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val viewHolder: InvitationViewHolder
        val view: View

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_home_invite, null)
            viewHolder = InvitationViewHolder(view)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = view.tag as InvitationViewHolder
        }

        val bean = invites[position]

        viewHolder.titleView.text = TextManager.lookup.getText(StringKey.HOME_INVITATION)
        // The localized content template is filled with homeName as its only format argument.
        viewHolder.contentView.text = String.format(
            TextManager.lookup.getText(StringKey.HOME_INVITATION_CONTENT),
            bean.homeName
        )

        viewHolder.timeView.text = bean.time

        // Rebound on every call so a recycled row reports the invite now shown at this position,
        // not the one it displayed before.
        viewHolder.acceptButton.bindClick { listener?.onAccept(bean) }
        viewHolder.declineButton.bindClick { listener?.onDecline(bean) }

        viewHolder.acceptButton.apply {
            // Recycled rows keep their earlier view state, so the accept button is re-enabled on
            // each bind.
            isEnabled = true
            text = TextManager.lookup.getText(StringKey.BUTTON_ACCEPT_TEXT)
        }
        viewHolder.declineButton.apply {
            text = TextManager.lookup.getText(StringKey.BUTTON_DECLINE_TEXT)
        }

        return view
    }

    class InvitationViewHolder(view: View) {
        val titleView: TextView = view.findViewById(R.id.tvTitle)
        val timeView: TextView = view.findViewById(R.id.tvTime)
        val contentView: TextView = view.findViewById(R.id.tvContent)
        val acceptButton: Button = view.findViewById(R.id.btnAccept)
        val declineButton: Button = view.findViewById(R.id.btnDecline)
    }
}
