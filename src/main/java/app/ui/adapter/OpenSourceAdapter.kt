/*
 * Lists open-source components in a table whose first row is a header, with one striped row per
 * component below it. The constructor inserts a blank entry at index 0 of the caller's list, so
 * getCount, getItem and getView all count that header, and data rows start at position 1. getView
 * recycles rows through ViewHolder and sets every text size and color in both branches, because a
 * recycled header view may come back as a data row and the reverse. Each data row's link text
 * carries a LicenseLinkSpan that opens that component's url when tapped.
 */
package app.ui.adapter

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import android.content.Intent
import android.net.Uri
import app.dialog.CommonUtils
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.OpenSourceSoftware
import java.util.ArrayList

class OpenSourceAdapter (
    private val context: Context,
    private val softwareList: ArrayList<OpenSourceSoftware>
): BaseAdapter() {

    /**
     * Clickable span covering the whole link text of one row; it holds the adapter only to use its
     * context for starting the activity and reading colors.
     */
    class LicenseLinkSpan(private val software: OpenSourceSoftware, private val adapter: OpenSourceAdapter): ClickableSpan() {

        override fun onClick(widget: View) {
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            val uri = Uri.parse(software.url)
            intent.data = uri
            // NEW_TASK is needed because startActivity may be called on a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            adapter.context.startActivity(intent)
        }

        override fun updateDrawState(ds: TextPaint) {
            // Super first applies the default link paint, so the color and underline set after it
            // take precedence.
            super.updateDrawState(ds)
            ds.color = adapter.context.resources.getColor(R.color.color_0283E4)
            ds.isUnderlineText = true
        }
    }

    /**
     * The insert changes the list passed in, so building two adapters over the same list adds two
     * blank entries.
     */
    init {
        // Empty entry that serves as the header row at position 0
        softwareList.add(0, OpenSourceSoftware::class.java.newInstance())
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_open_source, null)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        // In the header branch urlView gets plain text, which also replaces any span left on it by
        // a recycled data row.
        if (position == 0) {
            holder.llContent.setBackgroundColor(context.resources.getColor(R.color.color_E9F6EF))

            ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.COMMON_NAME, holder.nameView)
            holder.licenceView.text = TextManager.getText(StringKey.ABOUT_OPEN_SOURCE_LICENSE)
            holder.urlView.text = TextManager.getText(StringKey.ABOUT_OPEN_SOURCE_URL)
            holder.nameView.setTextSize(15f)
            holder.licenceView.setTextSize(15f)
            holder.urlView.setTextSize(15f)
            CommonUtils.setTextColorRes(context, R.color.black, holder.nameView)
            CommonUtils.setTextColorRes(context, R.color.black, holder.licenceView)
            CommonUtils.setTextColorRes(context, R.color.black, holder.urlView)
        } else {
            // Stripes alternate from position 1: positions 1 and 3 are white, 2 and 4 gray.
            if (position % 2 == 1) {
                holder.llContent.setBackgroundColor(context.resources.getColor(R.color.white))
            } else {
                holder.llContent.setBackgroundColor(context.resources.getColor(R.color.color_EEEEEE))
            }
            val software = softwareList[position]
            holder.nameView.text = software.name
            // Only type 0 maps to Apache; every other value shows as MIT.
            holder.licenceView.text = if (software.licenseType == 0) "Apache License 2.0" else "MIT License"
            holder.nameView.setTextSize(12f)
            holder.licenceView.setTextSize(12f)
            holder.urlView.setTextSize(12f)
            CommonUtils.setTextColorRes(context, R.color.black, holder.nameView)
            holder.licenceView.setTextColor(context.resources.getColor(R.color.black))

            val builder = SpannableStringBuilder()
            val s = TextManager.getText(StringKey.ABOUT_OPEN_SOURCE_GITHUB_ADDRESS)
            builder.append(s)
            // The span runs from 0 to the full length of the label, so the whole label is
            // clickable.
            builder.setSpan(LicenseLinkSpan(software, this), 0, s.length, 0)
            // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
            holder.urlView.movementMethod = LinkMovementMethod.getInstance()
            holder.urlView.setText(builder, TextView.BufferType.SPANNABLE)
        }

        return view
    }

    override fun getCount(): Int {
        return softwareList.size
    }

    /**
     * Position 0 returns the blank header entry rather than a component.
     */
    override fun getItem(position: Int): Any {
        return softwareList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class ViewHolder(val view: View) {
        val llContent: LinearLayout = view.findViewById(R.id.llContent)
        val nameView: TextView = view.findViewById(R.id.tvName)
        val licenceView: TextView = view.findViewById(R.id.tvLicence)
        val urlView: TextView = view.findViewById(R.id.tvUrl)
    }
}
