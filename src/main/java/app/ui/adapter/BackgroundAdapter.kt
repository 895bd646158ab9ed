/*
 * Supplies a list of square background thumbnails to an adapter view. The first slot is reserved
 * for the default background and the last for an add button. Each row is inflated once and its
 * holder kept in the view tag, so getView reuses recycled views and only rebinds the image. Images
 * load through Glide bound to the fragment, so requests follow the fragment's lifecycle.
 */
package app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import androidx.fragment.app.Fragment

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.http.glide.checkLoad
import com.lorrotor.homgar.bean.BackgroundBean
import com.lorrotor.homgar.ui.widget.SquareImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.load.resource.bitmap.CenterCrop
class BackgroundAdapter(val fragment: Fragment) : BaseAdapter() {

    /**
     * Must hold the default and add entries at its two ends, with the user images between them.
     * With one entry, position 0 is also the last, and the default branch wins.
     */
    var backgrounds: ArrayList<BackgroundBean> = ArrayList()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: BackgroundViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(fragment.context).inflate(R.layout.item_background, null, false)
            holder = BackgroundViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as BackgroundViewHolder
        }

        // Read for every row, but its file path is only used by the middle branch.
        val background = backgrounds[position]
        // First entry is the default background, last entry is the add button
        if (position == 0) {
            holder.image.setImageResource(R.drawable.shape_bg_device)
        } else if (position == backgrounds.size - 1) {
            Glide.with(fragment).load(R.mipmap.img_background_add)
                .apply(RequestOptions.bitmapTransform(CenterCrop())).into(holder.image)
        } else {
            Glide.with(fragment).checkLoad(background.filePath)
                .placeholder(R.mipmap.img_background_default)
                .error(R.mipmap.img_background_default)
                .apply(RequestOptions.bitmapTransform(CenterCrop()))
                .into(holder.image)
        }

        return view
    }

    override fun getCount(): Int {
        return backgrounds.size
    }

    override fun getItem(position: Int): Any {
        return backgrounds[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class BackgroundViewHolder(view: View) {
        val image: SquareImageView = view.findViewById(R.id.ivBackground)
    }
}
