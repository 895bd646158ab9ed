/*
 * An image button whose optional buttonColor attribute tints the image through a SRC_IN colour
 * filter. Its clickEffect attribute halves the alpha while the button is pressed. Both values are
 * read once, when the button is constructed.
 */
package com.lorrotor.homgar.ui.widget

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import app.util.ListUtils
import app.text.Logger

class HGImageButton: AppCompatImageButton {
    // Alpha
    var clickEffect = false

    var buttonColor: Int? = null
    constructor(context: Context):super(context, null,  0){
        applyAttributes(null)
    }

    constructor(context: Context, attrs: AttributeSet?):super(context, attrs,  0){
        applyAttributes(attrs)
    }

    fun applyAttributes(attrs: AttributeSet?) {
        val ta = context?.obtainStyledAttributes(attrs, ListUtils.hgImageButtonStyleable)
        try {
            buttonColor = ta?.run {
                // throws IllegalArgumentException if not defined in array!
                if (!hasValue(0)) {
                    throw IllegalArgumentException("Attribute not defined in set.")
                }
                getColor(0, 0)
            }
        } catch (iae: IllegalArgumentException) {
            Logger.logError("HGImageButton", "##############未设置buttonColor属性################")
        }
        buttonColor?.let{
            // SRC_IN keeps the image's shape and alpha but replaces its colour with buttonColor.
            colorFilter = PorterDuffColorFilter(it, PorterDuff.Mode.SRC_IN)
        }
        ta?.run {
            clickEffect = getBoolean(1, false)
        }
        ta?.recycle()
    }
    override fun dispatchSetPressed(pressed: Boolean) {
        // The alpha is set before the pressed state is passed on, and it returns to 1 when the
        // button is released.
        alpha =  if (clickEffect&&pressed) 0.5f else 1f
        super.dispatchSetPressed(pressed)
    }
}
