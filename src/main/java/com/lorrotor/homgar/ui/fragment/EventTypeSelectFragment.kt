/*
 * Shows a selectable list of event types, with an extra first row that means "no event type". The
 * chosen row is reported by posting an EventTypeEffect message, and then the fragment pops itself
 * off the back stack. initViews builds eventTypes from sixteen EventTypes values and hands it to
 * the adapter. The click handler indexes that same list, so a list position is always its index.
 */
package com.lorrotor.homgar.ui.fragment

import adapters.EventTypeListAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import clicks.clickWith
import clicks.itemClickWith
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.msg.EventTypeEffect
import events.EventTypes
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt

class EventTypeSelectFragment: BaseFragment() {
    private lateinit var typeListView: ListView
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView

    private val cache = mutableMapOf<Any, Any>()
    private var eventTypes = ArrayList<EventTypes.EventType>()

    override fun clearCache() {
        cache.clear()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_event_type
    }

    override fun initViews() {
        typeListView = requireView().findViewById(R.id.lvType)
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)


        // The order of this list is the display order, with fourteenthType placed before
        // thirteenthType.
        eventTypes = arrayListOf(
            EventTypes.firstType,EventTypes.secondType,EventTypes.thirdType,
            EventTypes.fourthType,EventTypes.fifthType,EventTypes.sixthType,
            EventTypes.seventhType,EventTypes.eighthType,EventTypes.ninthType,
            EventTypes.tenthType,EventTypes.eleventhType,EventTypes.twelfthType,
            EventTypes.fourteenthType,EventTypes.thirteenthType,EventTypes.fifteenthType,
            EventTypes.sixteenthType
        ).apply{
            // Every listed type is refreshed each time the view is built. This happens before the
            // placeholder is added, so the placeholder is never refreshed.
            forEach { it.refresh() }
        }
        // Empty entry at the top stands for "no event type"
        eventTypes.add(0, EventTypes.EventType(0,null,""))

        val adapter = EventTypeListAdapter(
            getFragmentContext(),
            eventTypes
        )

        typeListView.adapter = adapter
    }

    override fun bindListeners() {
        backButton.clickWith {
            popBackStack()
        }

        typeListView.itemClickWith { _, _, position, _ ->
            val i: Int = position
            // Position 0 posts null. Other positions map directly to list indices: position 12
            // gives twelfthType, 13 gives fourteenthType, and 14 gives thirteenthType.
            if (i == NONE_POSITION) {
                postMessage(EventTypeEffect(null))
            } else {
                postMessage(EventTypeEffect(eventTypes[i]))
            }
            // Runs after either message is posted, so any tap on a row closes this screen.
            popBackStack()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onResume() {
        super.onResume()
        // Sets the title on every resume, not only when the view is first built.
        ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.EVENT_TYPE_TITLE, titleView)

    }

    companion object {
        /**
         * Matches the index where the placeholder entry is inserted.
         */
        private const val NONE_POSITION = 0
    }
}
