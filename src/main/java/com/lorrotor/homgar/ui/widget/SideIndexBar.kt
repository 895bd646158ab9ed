/*
 * Splits the view's padded height into equal rows, one per letter, and onDraw and onTouchEvent use
 * the same row arithmetic, so a touch maps to the letter drawn under it. choose holds the
 * highlighted index, with -1 for none: touches set it and call the listener, setChoose sets it
 * from outside without calling the listener, and setLetters clears it when it no longer fits. The
 * text dialog is optional and is only shown and hidden here.
 */
package com.lorrotor.homgar.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/**
 * The letter column beside a sorted list. Touching or dragging over it picks a letter, shows it in
 * the text dialog and tells the listener; the list tells it back which letter to highlight through
 * setChoose.
 */
class SideIndexBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    fun interface OnLetterChangedListener {
        fun onLetterChanged(letter: String?)
    }

    /**
     * One entry per character, the 26 capital letters and "#" by default.
     */
    private var letters: Array<String> = DEFAULT_LETTERS.map { it.toString() }.toTypedArray()
    /**
     * At -1, no index in onDraw matches, so every letter is drawn in the normal colour.
     */
    private var choose = -1
    private var textDialog: TextView? = null
    private var listener: OnLetterChangedListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f, resources.displayMetrics)
    }
    private val normalColor = Color.parseColor("#666666")
    /**
     * Resolved once, when the view is built; a theme change afterwards is not picked up.
     */
    private val chosenColor = accentColor(context)

    fun setTextDialog(textDialog: TextView) {
        this.textDialog = textDialog
    }

    fun setOnLetterChangedListener(listener: OnLetterChangedListener?) {
        this.listener = listener
    }

    /**
     * Each character of the string is one letter of the bar.
     */
    fun setLetters(letters: String) {
        this.letters = letters.map { it.toString() }.toTypedArray()
        // An index past the new end is cleared so onDraw never highlights a missing row; an index
        // still inside is kept, even if it now names another letter.
        if (choose >= this.letters.size) {
            choose = -1
        }
        requestLayout()
        invalidate()
    }

    fun getLetterLength(): Int = letters.size

    fun setChoose(index: Int) {
        // Repeated calls with the same index cause no redraw.
        if (choose != index) {
            choose = index
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (letters.isEmpty()) {
            return
        }
        val itemHeight = (height - paddingTop - paddingBottom).toFloat() / letters.size
        val centerX = width / 2f
        for (index in letters.indices) {
            paint.color = if (index == choose) chosenColor else normalColor
            paint.isFakeBoldText = index == choose
            val centerY = paddingTop + itemHeight * index + itemHeight / 2
            // ascent is negative and descent positive, so subtracting their average puts the
            // middle of the glyphs on centerY.
            val baseline = centerY - (paint.descent() + paint.ascent()) / 2
            canvas.drawText(letters[index], centerX, baseline, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (letters.isEmpty()) {
            return super.onTouchEvent(event)
        }
        val itemHeight = (height - paddingTop - paddingBottom).toFloat() / letters.size
        // With a height of 540, no padding and 27 letters, each row is 20px, so a touch at y 95
        // picks index 4, "E"; a drag past either end is held at the first or last letter.
        val index = ((event.y - paddingTop) / itemHeight).toInt().coerceIn(0, letters.size - 1)
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // A move calls the listener only when the finger enters a new row, while
                // ACTION_DOWN always calls it, even for the letter already chosen.
                if (index != choose || event.action == MotionEvent.ACTION_DOWN) {
                    choose = index
                    listener?.onLetterChanged(letters[index])
                    textDialog?.text = letters[index]
                    textDialog?.visibility = VISIBLE
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Hides the dialog but keeps choose, so the last letter touched stays highlighted.
                textDialog?.visibility = INVISIBLE
                if (event.action == MotionEvent.ACTION_UP) {
                    performClick()
                }
            }
        }
        // Every action is consumed, so the MOVE and UP events of the same gesture keep coming
        // here.
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private companion object {
        const val DEFAULT_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#"

        fun accentColor(context: Context): Int {
            val value = TypedValue()
            // Returns the theme's colorAccent when the theme defines it, and a fixed colour
            // otherwise.
            return if (context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)) {
                value.data
            } else {
                Color.parseColor("#2E9B5C")
            }
        }
    }
}
