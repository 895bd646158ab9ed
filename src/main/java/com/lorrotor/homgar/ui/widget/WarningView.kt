/*
 * Builds a compound view with five weather warning rows: high temperature, low temperature,
 * freeze, high humidity and low humidity. Each row has an icon and a content strip holding a
 * label. The constructors call initViews, which inflates the layout, binds the child views,
 * applies an optional large style and sets each label. It then moves every strip instantly off to
 * the right by its text's width and attaches click listeners. The companion functions slide a
 * strip in or out. They record its state in the strip's tag, and the view-wide animationSequence
 * counter numbers each slide-in.
 */
package com.lorrotor.homgar.ui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.ui.adapter.ViewUtilsKt

import common.ToastHolder

import com.lorrotor.homgar.R

import listener.FreezeClickListener
import listener.HighHumidityClickListener
import listener.HighTempClickListener
import listener.LowHumidityClickListener
import listener.LowTempClickListener
import listener.SlideOutTask

import app.ui.ClickBinder

import text.StringKey
import app.text.TextManager

class WarningView : LinearLayout {
    /**
     * Each warning uses four views. The Layout row is shown or hidden by the set...Warning
     * methods, the Content strip is what slides sideways, and the Icon and Text sit inside the
     * row.
     */
    lateinit var highTempLayout: LinearLayout
    lateinit var highTempContent: LinearLayout
    lateinit var highTempIcon: ImageView
    lateinit var highTempText: TextView
    lateinit var lowTempLayout: LinearLayout
    lateinit var lowTempContent: LinearLayout
    lateinit var lowTempIcon: ImageView
    lateinit var lowTempText: TextView
    lateinit var freezeLayout: LinearLayout
    lateinit var freezeContent: LinearLayout
    lateinit var freezeIcon: ImageView
    lateinit var freezeText: TextView
    lateinit var highHumidityLayout: LinearLayout
    lateinit var highHumidityContent: LinearLayout
    lateinit var highHumidityIcon: ImageView
    lateinit var highHumidityText: TextView
    lateinit var lowHumidityLayout: LinearLayout
    lateinit var lowHumidityContent: LinearLayout
    lateinit var lowHumidityIcon: ImageView
    lateinit var lowHumidityText: TextView

    /**
     * Because inflate is called with attachToRoot true, it returns the root passed in, so this is
     * the WarningView itself.
     */
    lateinit var mView: View
    /**
     * This is read only from the first styled attribute and only when attrs is non-null. Icons and
     * text are styled once in initViews, so changing it later has no effect on the views.
     */
    @JvmField
    var useBigStyle = false

    constructor(context: Context) : super(context) {
        initViews(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context, attrs)
    }

    /**
     * It starts at 0 and goes up by one on every slideIn for any of the five strips of this view.
     */
    @JvmField
    var animationSequence = 0

    /**
     * Only row visibility changes; strip tags, translations and pending slide-out tasks are left
     * as they are.
     */
    fun hideAll() {
        highTempLayout.visibility = GONE
        lowTempLayout.visibility = GONE
        freezeLayout.visibility = GONE
        highHumidityLayout.visibility = GONE
        lowHumidityLayout.visibility = GONE
    }

    /**
     * This and the four setters below follow one pattern: GONE rather than INVISIBLE, so a hidden
     * row takes no space and the visible rows close up.
     */
    fun setFreezeWarning(status: Boolean) {
        if (status) {
            freezeLayout.visibility = VISIBLE
        } else {
            freezeLayout.visibility = GONE
        }
    }

    fun setHighHumidityWarning(status: Boolean) {
        if (status) {
            highHumidityLayout.visibility = VISIBLE
        } else {
            highHumidityLayout.visibility = GONE
        }
    }

    fun setHighTempWarning(status: Boolean) {
        if (status) {
            highTempLayout.visibility = VISIBLE
        } else {
            highTempLayout.visibility = GONE
        }
    }

    fun setLowHumidityWarning(status: Boolean) {
        if (status) {
            lowHumidityLayout.visibility = VISIBLE
        } else {
            lowHumidityLayout.visibility = GONE
        }
    }

    fun setLowTempWarning(status: Boolean) {
        if (status) {
            lowTempLayout.visibility = VISIBLE
        } else {
            lowTempLayout.visibility = GONE
        }
    }

    fun initViews(context: Context, attrs: AttributeSet?) {
        // The view_warning layout is inflated directly into this LinearLayout, so its rows become
        // children of this view.
        mView = LayoutInflater.from(context).inflate(R.layout.view_warning, this, true)

        highTempLayout = mView.findViewById(R.id.llHighTemp)
        highTempIcon = mView.findViewById(R.id.ivHighTemp)
        highTempText = mView.findViewById(R.id.tvHighTemp)

        lowTempLayout = mView.findViewById(R.id.llLowTemp)
        lowTempIcon = mView.findViewById(R.id.ivLowTemp)
        lowTempText = mView.findViewById(R.id.tvLowTemp)

        freezeLayout = mView.findViewById(R.id.llFreeze)
        freezeIcon = mView.findViewById(R.id.ivFreeze)
        freezeText = mView.findViewById(R.id.tvFreeze)

        highHumidityLayout = mView.findViewById(R.id.llHighHumidity)
        highHumidityIcon = mView.findViewById(R.id.ivHighHumidity)
        highHumidityText = mView.findViewById(R.id.tvHighHumidity)

        lowHumidityLayout = mView.findViewById(R.id.llLowHumidity)
        lowHumidityIcon = mView.findViewById(R.id.ivLowHumidity)
        lowHumidityText = mView.findViewById(R.id.tvLowHumidity)

        highTempContent = mView.findViewById(R.id.llContentHighTemp)
        lowTempContent = mView.findViewById(R.id.llContentLowTemp)
        freezeContent = mView.findViewById(R.id.llContentFreeze)
        highHumidityContent = mView.findViewById(R.id.llContentHighHumidity)
        lowHumidityContent = mView.findViewById(R.id.llContentLowHumidity)

        // Index 0 is the first entry of ToastHolder.warningViewAttrs. The TypedArray is recycled
        // straight away because it must not be used after recycle.
        if (attrs != null) {
            val typedArray = getContext().obtainStyledAttributes(attrs, ToastHolder.warningViewAttrs)
            useBigStyle = typedArray.getBoolean(0, false)
            typedArray.recycle()
        }

        // The large style swaps in the big icon and label backgrounds and sets 18 dip text.
        // Without it, the layout's own resources and sizes stay in place.
        if (useBigStyle) {
            highTempIcon.setBackgroundResource(R.mipmap.img_warning_high_temp_big)
            lowTempIcon.setBackgroundResource(R.mipmap.img_warning_low_temp_big)
            freezeIcon.setBackgroundResource(R.mipmap.img_warning_freeze_big)
            highHumidityIcon.setBackgroundResource(R.mipmap.img_warning_high_humidity_big)
            lowHumidityIcon.setBackgroundResource(R.mipmap.img_warning_low_humidity_big)

            highTempText.setBackgroundResource(R.mipmap.img_warning_content_big)
            lowTempText.setBackgroundResource(R.mipmap.img_warning_content_big)
            freezeText.setBackgroundResource(R.mipmap.img_warning_content_big)
            highHumidityText.setBackgroundResource(R.mipmap.img_warning_content_big)
            lowHumidityText.setBackgroundResource(R.mipmap.img_warning_content_big)

            highTempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            lowTempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            freezeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            highHumidityText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            lowHumidityText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        }

        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.WEATHER_HIGH_TEMP, highTempText)
        lowTempText.setText(TextManager.TextLookup.getText(StringKey.WEATHER_LOW_TEMP))
        freezeText.setText(TextManager.TextLookup.getText(StringKey.WEATHER_FREEZE))
        highHumidityText.setText(TextManager.TextLookup.getText(StringKey.WEATHER_HIGH_HUMIDITY))
        lowHumidityText.setText(TextManager.TextLookup.getText(StringKey.WEATHER_LOW_HUMIDITY))
        // Labels must be set before this, because each strip's hidden offset is the measured width
        // of its label text. Every strip ends up off to the right with tag -2.
        slideOut(highTempContent, highTempText)
        slideOut(lowTempContent, lowTempText)
        slideOut(freezeContent, freezeText)
        slideOut(highHumidityContent, highHumidityText)
        slideOut(lowHumidityContent, lowHumidityText)

        ClickBinder.bind(highTempContent, HighTempClickListener(this))
        ClickBinder.bind(lowTempContent, LowTempClickListener(this))
        ClickBinder.bind(freezeContent, FreezeClickListener(this))
        ClickBinder.bind(highHumidityContent, HighHumidityClickListener(this))
        ClickBinder.bind(lowHumidityContent, LowHumidityClickListener(this))
    }

    companion object {
        /**
         * This is used when a strip has no Int tag. Since 0 is neither -1 nor -2, an untagged
         * strip is treated like a finished display.
         */
        const val DEFAULT_INT = 0

        // The content's tag is -1 while sliding in, -2 once slid out,
        // otherwise the sequence number of the current display.
        @JvmStatic
        fun slideIn(
            warningView: WarningView,
            contentLayout: LinearLayout,
            textView: TextView,
        ) {
            val currentValue: Int = if (contentLayout.getTag() as? Int != null) {
                contentLayout.getTag() as Int
            } else {
                DEFAULT_INT
            }
            // A call made while this strip is already sliding in does nothing, so it neither
            // restarts the animation nor posts a second slide-out task.
            if (currentValue == -1) {
                return
            }

            contentLayout.setTag(-1)
            // A positive layout width or height is measured exactly. MATCH_PARENT (-1),
            // WRAP_CONTENT (-2) and 0 fall through to UNSPECIFIED, which gives the text's natural
            // size. For example, a width of 200 px measures as 200, and the strip animates from
            // translationX 200 to 0.
            val params = textView.layoutParams
            val widthSpec = if (params.width > 0) {
                MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
            } else {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            }
            val heightSpec = if (params.height > 0) {
                MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
            } else {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            }
            textView.measure(widthSpec, heightSpec)

            // The strip moves from its hidden offset back to 0 over 500 ms.
            val objectAnimator =
                ObjectAnimator.ofFloat(contentLayout, "translationX", textView.measuredWidth.toFloat(), 0f)
            objectAnimator.setDuration(500)

            // Post-increment: the first display is tagged 0, the next 1, and so on. The tag stays
            // -1 until the slide ends. A later slideIn replaces this tag with a higher number
            // before the earlier task runs.
            val animationSequenceCurrent = warningView.animationSequence++
            objectAnimator.addListener(object : AnimatorListenerAdapter() {
                // The sequence number is written only if the tag is still -1. If slideOutView set
                // -2 during the slide, that -2 stays.
                override fun onAnimationEnd(animation: Animator) {
                    if (contentLayout.getTag() as? Int == -1) {
                        contentLayout.setTag(animationSequenceCurrent)
                    }
                }
            })
            objectAnimator.start()
            // The task runs 5500 ms after the start, which is 5000 ms after the 500 ms slide ends.
            // It receives this display's sequence number along with the strip, the view and the
            // text.
            contentLayout.postDelayed(
                SlideOutTask(contentLayout, animationSequenceCurrent, warningView, textView),
                5500
            )
        }

        @JvmStatic
        fun slideOut(contentLayout: LinearLayout, textView: TextView) {
            val params = textView.layoutParams
            val widthSpec = if (params.width > 0) {
                MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
            } else {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            }
            val heightSpec = if (params.height > 0) {
                MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
            } else {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            }
            textView.measure(widthSpec, heightSpec)

            val objectAnimator =
                ObjectAnimator.ofFloat(contentLayout, "translationX", 0f, textView.measuredWidth.toFloat())
            // With a zero duration, the strip effectively jumps straight to the end value, with no
            // visible motion.
            objectAnimator.setDuration(0)
            objectAnimator.start()
            contentLayout.setTag(-2)
        }

        @JvmStatic
        fun slideOutView(contentLayout: View?, view: View?) {
            // Both arguments must be non-null, since each is dereferenced with !!.
            val currentValue: Int = if (contentLayout!!.getTag() as? Int != null) {
                contentLayout.getTag() as Int
            } else {
                DEFAULT_INT
            }

            // Nothing happens when the strip is already slid out. Setting -2 first also covers a
            // strip that is mid slide-in, because slideIn's end listener then leaves the tag
            // alone.
            if (currentValue != -2) {
                contentLayout.setTag(-2)
                val params = view!!.layoutParams
                val widthSpec = if (params.width > 0) {
                    MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                } else {
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                }
                val heightSpec = if (params.height > 0) {
                    MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                } else {
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                }
                view.measure(widthSpec, heightSpec)

                // Unlike slideOut, this always animates from translationX 0, not from the strip's
                // current position.
                val objectAnimator =
                    ObjectAnimator.ofFloat(contentLayout, "translationX", 0f, view.measuredWidth.toFloat())
                // This takes 500 ms, the same as a slide-in.
                objectAnimator.setDuration(500)
                objectAnimator.start()
            }
        }
    }
}
