/*
 * Feeds a list-based view with member rows. The constructor and updateMembers both copy the given
 * list and sort the copy with TimerOrderComparator(1), so rows follow that order. getView reuses
 * rows through a view holder kept in each view's tag, loads the member photo cropped to a circle,
 * and labels owners.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.bean.Member
import com.bumptech.glide.Glide
import sort.TimerOrderComparator

import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
class MemberAdapter(list: ArrayList<Member>, val fragment: Fragment) : BaseAdapter() {

    /**
     * Read once at construction; Fragment.context is null while the fragment is not attached.
     */
    val context: Context? = fragment.context
    @JvmField var members: ArrayList<Member>

    init {
        // clone makes a shallow copy, so sorting reorders only this adapter's list while the
        // Member objects stay shared with the caller.
        val clone = list.clone() as ArrayList<Member>
        clone.sortWith(TimerOrderComparator(1))
        members = clone
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * Caches the four child views so findViewById runs only when a row is first inflated.
     */
    class MemberViewHolder(itemView: View) {
        var photo: ImageView = itemView.findViewById(R.id.ivPhoto)
        var name: TextView = itemView.findViewById(R.id.tvName)
        var account: TextView = itemView.findViewById(R.id.tvAccount)
        var type: TextView = itemView.findViewById(R.id.tvType)
    }

    /**
     * Swaps in a sorted copy, then notifyDataSetChanged makes the view redraw its rows.
     */
    fun updateMembers(members: ArrayList<Member>) {
        val clone = members.clone() as ArrayList<Member>
        clone.sortWith(TimerOrderComparator(1))
        this.members = clone
        notifyDataSetChanged()
    }

    override fun getCount() = members.size

    override fun getItem(position: Int) = members[position]

    /**
     * Ids are positions, so a member's id changes whenever the sort moves it.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val vh: MemberViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_member, null)
            vh = MemberViewHolder(view)
            view.tag = vh
        } else {
            view = convertView
            vh = view.tag as MemberViewHolder
        }
        val mem = getItem(position) as Member

        // Tied to the fragment's lifecycle; the same picture is used while loading and on failure.
        Glide.with(fragment).checkLoad(mem.photo)
            .placeholder(R.mipmap.img_profile_picture)
            .error(R.mipmap.img_profile_picture)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(vh.photo)

        vh.name.text = mem.nickname
        vh.account.text = mem.displayName
        // Only owner == 1 shows the label; otherwise an empty string clears text left from a
        // reused row.
        vh.type.text = if (mem.owner == 1) TextManager.lookup.getText(StringKey.MEMBER_MANAGEMENT_OWNER) else ""
        return view
    }
}
