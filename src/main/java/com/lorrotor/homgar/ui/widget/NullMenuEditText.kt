package com.lorrotor.homgar.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.AppCompatEditText
import app.touch.TouchDispatcher

/**
 * An input field without the copy/paste menu: no action mode starts, long presses are ignored
 * and the text handles are switched off on touch (TouchDispatcher kind 6), so a password cannot be
 * copied out of it.
 */
class NullMenuEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    init {
        isLongClickable = false
        setTextIsSelectable(false)
        customSelectionActionModeCallback = NoMenuCallback
        customInsertionActionModeCallback = NoMenuCallback
        setOnTouchListener(TouchDispatcher(this, 6))
    }

    override fun isSuggestionsEnabled(): Boolean = false

    override fun onTextContextMenuItem(id: Int): Boolean = false

    private object NoMenuCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = false

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false

        override fun onDestroyActionMode(mode: ActionMode) {
        }
    }
}
