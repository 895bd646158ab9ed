/*
 * Supplies a list-based view with one image row per smart speaker and loads each speaker's logo
 * into a rounded image view. A row is inflated only when no recycled view is offered. Later calls
 * reuse the view holder stored in the view's tag. Replacing speakers does not refresh the view by
 * itself, so callers must call notifyDataSetChanged afterwards.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.bean.SmartSpeakerBean
import com.lorrotor.homgar.ui.widget.RadiusImageView
import com.bumptech.glide.Glide

class SmartSpeakerAdapter(val context: Context, var speakers: ArrayList<SmartSpeakerBean>) : BaseAdapter() {

    class SpeakerViewHolder(itemView: View) {
        val image: RadiusImageView = itemView.findViewById(com.taobao.accs.R.id.image)
    }

    override fun getCount() = speakers.size

    override fun getItem(position: Int) = speakers[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val vh: SpeakerViewHolder
        if (convertView == null) {
            // Passing parent with false applies the parent's layout params without attaching the
            // row, which the list view attaches itself.
            view = LayoutInflater.from(context).inflate(R.layout.item_smart_speaker, parent, false)
            vh = SpeakerViewHolder(view)
            view.tag = vh
        } else {
            view = convertView
            vh = view.tag as SpeakerViewHolder
        }
        val speaker = getItem(position) as SmartSpeakerBean
        // The placeholder shows while the logo loads, and the request follows the context's
        // lifecycle.
        Glide.with(context).checkLoad(speaker.logo)
            .placeholder(R.mipmap.img_background_default)
            .into(vh.image)
        return view
    }
}
