/*
 * Builds a bottom-anchored option sheet with up to eleven selectable rows and a cancel label that
 * dismisses it. Each row has a text label and a tinted check image. The dialog's constructor
 * inflates the layout, sizes the window and keeps the row views in public fields. The nested
 * DialogBuilder owns one dialog and fills it through those fields: setOptions shows rows and marks
 * the current one, and setItemClickListener routes row taps to an Int callback. buildDateTitle
 * separately produces a monospace title string.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.SpannableStringBuilder
import android.text.style.TextAppearanceSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.adddevice.FragmentClickListener
import app.dialog.MiscUtils
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.bean.DateFormat
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import app.ui.ClickBinder
import theme.ThemeColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fields are public so the nested builder can write to them directly. Rows 1 to 11 expose a
 * layout, a text and a check image. Rows 12 to 14 expose only their text.
 */
class UnitSelectDialog(context: Context) : BaseDialog(context) {

    /**
     * Nullable because it is assigned only inside the layout check below, so every later use goes
     * through ?.let and is skipped while it is null.
     */
    var cancelText: TextView? = null
    val parentLayout: RelativeLayout
    val value1Layout: RelativeLayout
    val value1Text: TextView
    val value2Layout: RelativeLayout
    val value2Text: TextView
    val value3Layout: RelativeLayout
    val value3Text: TextView
    val value4Layout: RelativeLayout
    val value4Text: TextView
    val value5Layout: RelativeLayout
    val value5Text: TextView
    val value6Layout: RelativeLayout
    val value6Text: TextView
    val value7Layout: RelativeLayout
    val value7Text: TextView
    val value8Layout: RelativeLayout
    val value8Text: TextView
    val value9Layout: RelativeLayout
    val value9Text: TextView
    val value10Layout: RelativeLayout
    val value10Text: TextView
    val value11Layout: RelativeLayout
    val value11Text: TextView
    val value12Text: TextView
    val value13Text: TextView
    val value14Text: TextView
    val select1Image: ImageView
    val select2Image: ImageView
    val select3Image: ImageView
    val select4Image: ImageView
    val select5Image: ImageView
    val select6Image: ImageView
    val select7Image: ImageView
    val select8Image: ImageView
    val select9Image: ImageView
    val select10Image: ImageView
    val select11Image: ImageView

    init {
        setContentView(R.layout.dialog_unit_select)
        // The attribute object is edited and then assigned back, since setting window.attributes
        // is what applies the new width and height. MATCH_PARENT width with WRAP_CONTENT height
        // gives a full-width sheet as tall as its visible rows.
        window?.setGravity(Gravity.BOTTOM)
        window?.setWindowAnimations(R.style.dialog_animation)
        val attributes = window?.attributes
        attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.attributes = attributes
        this.parentLayout = findViewById(R.id.rlParent)
        this.value1Layout = findViewById(R.id.rlValue1)
        this.value1Text = findViewById(R.id.tvValue1)
        this.value2Layout = findViewById(R.id.rlValue2)
        this.value2Text = findViewById(R.id.tvValue2)
        this.value3Layout = findViewById(R.id.rlValue3)
        this.value3Text = findViewById(R.id.tvValue3)
        this.value4Layout = findViewById(R.id.rlValue4)
        this.value4Text = findViewById(R.id.tvValue4)
        this.value5Layout = findViewById(R.id.rlValue5)
        this.value5Text = findViewById(R.id.tvValue5)
        this.value6Layout = findViewById(R.id.rlValue6)
        this.value6Text = findViewById(R.id.tvValue6)
        this.value7Layout = findViewById(R.id.rlValue7)
        this.value7Text = findViewById(R.id.tvValue7)
        this.value8Layout = findViewById(R.id.rlValue8)
        this.value8Text = findViewById(R.id.tvValue8)
        this.value9Layout = findViewById(R.id.rlValue9)
        this.value9Text = findViewById(R.id.tvValue9)
        this.value10Layout = findViewById(R.id.rlValue10)
        this.value10Text = findViewById(R.id.tvValue10)
        this.value11Layout = findViewById(R.id.rlValue11)
        this.value11Text = findViewById(R.id.tvValue11)
        val value12Layout: RelativeLayout = findViewById(R.id.rlValue12)
        this.value12Text = findViewById(R.id.tvValue12)
        val value13Layout: RelativeLayout = findViewById(R.id.rlValue13)
        this.value13Text = findViewById(R.id.tvValue13)
        val value14Layout: RelativeLayout = findViewById(R.id.rlValue14)
        this.value14Text = findViewById(R.id.tvValue14)
        this.select1Image = findViewById(R.id.ivSelect1)
        this.select2Image = findViewById(R.id.ivSelect2)
        this.select3Image = findViewById(R.id.ivSelect3)
        this.select4Image = findViewById(R.id.ivSelect4)
        this.select5Image = findViewById(R.id.ivSelect5)
        this.select6Image = findViewById(R.id.ivSelect6)
        this.select7Image = findViewById(R.id.ivSelect7)
        this.select8Image = findViewById(R.id.ivSelect8)
        this.select9Image = findViewById(R.id.ivSelect9)
        this.select10Image = findViewById(R.id.ivSelect10)
        this.select11Image = findViewById(R.id.ivSelect11)
        val select12Image: ImageView = findViewById(R.id.ivSelect12)
        val select13Image: ImageView = findViewById(R.id.ivSelect13)
        val select14Image: ImageView = findViewById(R.id.ivSelect14)
        // Brand-specific layout check
        if ("BrandAlpha" != "BrandBeta") {
            this.cancelText = findViewById(R.id.tvCancel)
        }
        this.cancelText?.let {
            // The label is filled from TextManager under the cancel-button key, replacing whatever
            // text the layout gave it.
            setTextFromResult(TextManager.lookup, StringKey.BUTTON_CANCEL_TEXT, it)
        }
        // One PorterDuffColorFilter in SRC_IN mode is shared by all eleven check images. SRC_IN
        // keeps each icon's shape from its alpha and replaces its colour with the theme colour, so
        // every check renders in that one colour.
        val imageColor = ThemeColors.getColor(context, 1)
        val porterDuffColorFilter = PorterDuffColorFilter(imageColor, PorterDuff.Mode.SRC_IN)
        this.select1Image.colorFilter = porterDuffColorFilter
        this.select2Image.colorFilter = porterDuffColorFilter
        this.select3Image.colorFilter = porterDuffColorFilter
        this.select4Image.colorFilter = porterDuffColorFilter
        this.select5Image.colorFilter = porterDuffColorFilter
        this.select6Image.colorFilter = porterDuffColorFilter
        this.select7Image.colorFilter = porterDuffColorFilter
        this.select8Image.colorFilter = porterDuffColorFilter
        this.select9Image.colorFilter = porterDuffColorFilter
        this.select10Image.colorFilter = porterDuffColorFilter
        this.select11Image.colorFilter = porterDuffColorFilter
        this.parentLayout.setOnClickListener(FragmentClickListener(this, 6))
        this.cancelText?.let {
            // Cancel closes the dialog directly. The rows have no click listener until the
            // builder's setItemClickListener binds them.
            ClickBinder.setOnClick(it) { dismiss() }
        }
    }

    /**
     * Holds one UnitSelectDialog created at construction and configures it only through that
     * dialog's fields. Every call works on the same instance, so a second setOptions updates the
     * existing rows instead of building a new sheet.
     */
    class DialogBuilder(context: Context) {

        val context: Context
        val dialog: UnitSelectDialog
        var dateFormats: ArrayList<DateFormat> = ArrayList()

        init {
            this.context = context
            this.dialog = UnitSelectDialog(context)
        }

        /**
         * Binds rows 1 to 11 in one pass, each to its own listener class built from this builder
         * and the Int callback. Rows 12 to 14 get no listener here.
         */
        fun setItemClickListener(function1: Function1<Int, *>) {
            ClickBinder.setOnClick(this.dialog.value1Layout, UnitSelectItem0Click(this, function1))
            ClickBinder.setOnClick(this.dialog.value2Layout, UnitSelectItem1Click(this, function1))
            ClickBinder.setOnClick(this.dialog.value3Layout, UnitSelectItem2Click(this, function1))
            ClickBinder.setOnClick(this.dialog.value4Layout, UnitSelectItem3Click(this, function1))
            ClickBinder.setOnClick(this.dialog.value5Layout, UnitSelectItem4Click(this, function1))
            ClickBinder.setOnClick(this.dialog.value6Layout, UnitSelectItem5Click(this, function1))
            ClickBinder.setOnClick(this.dialog.value7Layout, UnitSelectItem6Click(this, function1))
            ClickBinder.setOnClick(this.dialog.value8Layout, UnitSelectItem7Click(this, function1))
            ClickBinder.setOnClick(this.dialog.value9Layout, UnitSelectItem8Click(this, function1))
            ClickBinder.setOnClick(this.dialog.value10Layout, UnitSelectItem9Click(this, function1))
            ClickBinder.setOnClick(this.dialog.value11Layout, UnitSelectItem10Click(this, function1))
        }

        /**
         * Shows the first min(objArr.size, 11) rows with centred labels and shows the check only
         * on the row whose zero-based index equals i. For example, setOptions(2, "cm", "m", "km")
         * makes rows 1 to 3 visible and shows only row 3's check. Rows past objArr.size are not
         * touched, so they keep whatever visibility the layout or an earlier call gave them.
         * Strings past the eleventh are ignored, and an i outside 0 to size-1 leaves every shown
         * check invisible.
         */
        fun setOptions(i: Int, vararg objArr: String) {
            if (objArr.size >= 1) {
                this.dialog.value1Layout.visibility = View.VISIBLE
                this.dialog.value1Text.text = objArr[0]
                this.dialog.value1Text.gravity = Gravity.CENTER
                if (i == 0) {
                    this.dialog.select1Image.visibility = View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the check image's space, so a row keeps the
                    // same size whether or not it is selected.
                    this.dialog.select1Image.visibility = View.INVISIBLE
                }
            }
            if (objArr.size >= 2) {
                this.dialog.value2Layout.visibility = View.VISIBLE
                this.dialog.value2Text.text = objArr[1]
                this.dialog.value2Text.gravity = Gravity.CENTER
                if (i == 1) {
                    this.dialog.select2Image.visibility = View.VISIBLE
                } else {
                    this.dialog.select2Image.visibility = View.INVISIBLE
                }
            }
            if (objArr.size >= 3) {
                this.dialog.value3Layout.visibility = View.VISIBLE
                this.dialog.value3Text.text = objArr[2]
                this.dialog.value3Text.gravity = Gravity.CENTER
                if (i == 2) {
                    this.dialog.select3Image.visibility = View.VISIBLE
                } else {
                    this.dialog.select3Image.visibility = View.INVISIBLE
                }
            }
            if (objArr.size >= 4) {
                this.dialog.value4Layout.visibility = View.VISIBLE
                this.dialog.value4Text.text = objArr[3]
                this.dialog.value4Text.gravity = Gravity.CENTER
                if (i == 3) {
                    this.dialog.select4Image.visibility = View.VISIBLE
                } else {
                    this.dialog.select4Image.visibility = View.INVISIBLE
                }
            }
            if (objArr.size >= 5) {
                this.dialog.value5Layout.visibility = View.VISIBLE
                this.dialog.value5Text.text = objArr[4]
                this.dialog.value5Text.gravity = Gravity.CENTER
                if (i == 4) {
                    this.dialog.select5Image.visibility = View.VISIBLE
                } else {
                    this.dialog.select5Image.visibility = View.INVISIBLE
                }
            }
            if (objArr.size >= 6) {
                this.dialog.value6Layout.visibility = View.VISIBLE
                this.dialog.value6Text.text = objArr[5]
                this.dialog.value6Text.gravity = Gravity.CENTER
                if (i == 5) {
                    this.dialog.select6Image.visibility = View.VISIBLE
                } else {
                    this.dialog.select6Image.visibility = View.INVISIBLE
                }
            }
            if (objArr.size >= 7) {
                this.dialog.value7Layout.visibility = View.VISIBLE
                this.dialog.value7Text.text = objArr[6]
                this.dialog.value7Text.gravity = Gravity.CENTER
                if (i == 6) {
                    this.dialog.select7Image.visibility = View.VISIBLE
                } else {
                    this.dialog.select7Image.visibility = View.INVISIBLE
                }
            }
            if (objArr.size >= 8) {
                this.dialog.value8Layout.visibility = View.VISIBLE
                this.dialog.value8Text.text = objArr[7]
                this.dialog.value8Text.gravity = Gravity.CENTER
                if (i == 7) {
                    this.dialog.select8Image.visibility = View.VISIBLE
                } else {
                    this.dialog.select8Image.visibility = View.INVISIBLE
                }
            }
            if (objArr.size >= 9) {
                this.dialog.value9Layout.visibility = View.VISIBLE
                this.dialog.value9Text.text = objArr[8]
                this.dialog.value9Text.gravity = Gravity.CENTER
                if (i == 8) {
                    this.dialog.select9Image.visibility = View.VISIBLE
                } else {
                    this.dialog.select9Image.visibility = View.INVISIBLE
                }
            }
            if (objArr.size >= 10) {
                this.dialog.value10Layout.visibility = View.VISIBLE
                this.dialog.value10Text.text = objArr[9]
                this.dialog.value10Text.gravity = Gravity.CENTER
                if (i == 9) {
                    this.dialog.select10Image.visibility = View.VISIBLE
                } else {
                    this.dialog.select10Image.visibility = View.INVISIBLE
                }
            }
            // The eleventh row is the last one this method fills; a twelfth string has no branch
            // and is dropped.
            if (objArr.size >= 11) {
                this.dialog.value11Layout.visibility = View.VISIBLE
                this.dialog.value11Text.text = objArr[10]
                this.dialog.value11Text.gravity = Gravity.CENTER
                if (i == 10) {
                    this.dialog.select11Image.visibility = View.VISIBLE
                } else {
                    this.dialog.select11Image.visibility = View.INVISIBLE
                }
            }
        }

        /**
         * Uses title twice: as the leading text passed to MiscUtils.newBuilderConcat, and as the
         * SimpleDateFormat pattern applied to the current time in the locale named by
         * Business.language. With the pattern "HH:mm" at 9:05 the formatted part is "09:05". A
         * title that is not a valid pattern makes the SimpleDateFormat constructor throw
         * IllegalArgumentException.
         */
        fun buildDateTitle(title: String): SpannableStringBuilder {
            val builder = SpannableStringBuilder()
            val monospaceSpan = MonospaceSpan(this.context)
            val forLanguageTag = Locale.forLanguageTag(Business.language)
            builder.append(
                    MiscUtils.newBuilderConcat(title, "  (")
                            .append(SimpleDateFormat(title, forLanguageTag)
                                    .format(Date()))
                            .append(')')
                            .toString()
            )
            // The span runs from 0 to the full length, so the monospace appearance covers the
            // leading title, the formatted time and the parentheses alike.
            builder.setSpan(monospaceSpan, 0, builder.length, 0)
            return builder
        }

        /**
         * A TextAppearanceSpan fixed to R.style.style_monospace, so callers only supply a Context.
         */
        class MonospaceSpan(context: Context?) : TextAppearanceSpan(context, R.style.style_monospace)

    }

    companion object {
        /**
         * Zero matches the index setOptions uses for the first row.
         */
        const val DEFAULT_INDEX = 0
    }

}
