/*
 * Lists event types with a placeholder row on top and hands the picked type back to the fragment
 * that opened it. initView fills the list and adapter, and initData wires the back button and the
 * row taps. Each tap posts an EventTypeEffect, with null for the placeholder, and pops the screen.
 */
package com.lorrotor.homgar.ui.fragment.device

import app.ui.adapter.EventTypeAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import text.StringKey
import app.text.StringResources
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.msg.EventTypeEffect
import events.EventCatalog
import listener.bindClick
import listener.bindItemClick
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

class EventTypeSelectFragment : BaseFragment() {

    lateinit var typeListView: ListView
    lateinit var backButton: ImageButton
    lateinit var titleView: TextView

    /**
     * Replaced in initView. Index 0 is the placeholder Event, so position 1 maps to the first
     * catalog event.
     */
    var eventTypes = ArrayList<EventCatalog.Event>()

    override fun getLayoutId2(): Int = R.layout.fragment_event_type
    override fun initData() {

        backButton.bindClick {
            popBackStack()
        }
        // Position 0 is the placeholder and sends a null type.
        typeListView.bindItemClick { _, _, it, _ ->
            if (it == NO_POSITION)
                notifyEffect(EventTypeEffect(null))
            else
                notifyEffect(EventTypeEffect(eventTypes[it]))
            popBackStack()
        }
    }
    override fun initView() {
        typeListView = requireView().findViewById(R.id.lvType)
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)

        eventTypes = EventCatalog.getAllEvents()
        // The first row stands for "no event type"
        eventTypes.add(0, EventCatalog.Event(0, null, ""))
        // The adapter shares this list, so adapter rows match eventTypes indices.
        typeListView.adapter = EventTypeAdapter(appContext, eventTypes)
    }


    override fun onResume() {
        super.onResume()
        setTextFromResult(StringResources, StringKey.EVENT_TYPE_TITLE, titleView)
    }


    companion object {
        private const val NO_POSITION = 0
    }
}
