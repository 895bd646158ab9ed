/*
 * Lets the user pick an event type from EventCatalog, with a blank first row that means no type.
 * Tapping a row posts an EventTypeEffect, with null for that row or the chosen event otherwise,
 * and then pops back.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import text.StringKey
import app.text.TextManager
import app.ui.ClickBinder
import app.ui.adapter.EventTypeAdapter
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.base.BaseFragment
import com.lorrotor.homgar.msg.EventTypeEffect
import events.EventCatalog

class SpEventTypeSelectFragment : BaseFragment() {
    companion object{
        const val DEFAULT_VALUE = 0
    }

    /**
     * Holds the list the adapter shows, and index 0 is the blank entry added in initView.
     */
    var eventTypes : ArrayList<EventCatalog.Event> = arrayListOf()

    lateinit var lvType: ListView
    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView


    override fun initData() {
        ClickBinder.bindClick(btnBack) { popBackStack() }
        ClickBinder.bindItemClick(lvType) { _, _, pos, _ ->
            if (pos == DEFAULT_VALUE) {
                postEvent(EventTypeEffect(null))
            } else {
                // Positions match eventTypes indices because the blank entry was inserted at that
                // same index 0.
                val eventType = eventTypes[pos]
                postEvent(EventTypeEffect(eventType))
            }
            popBackStack()
        }
    }

    override fun initView() {
        lvType = requireView().findViewById(R.id.lvType)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        // The blank entry is inserted into the list that getAllEvents returns, not into a copy of
        // it.
        eventTypes = EventCatalog.getAllEvents()
        // Empty entry at the top stands for "no event type"
        eventTypes.add(DEFAULT_VALUE, EventCatalog.Event(0, null, ""))
        val adapter = EventTypeAdapter(appContext, eventTypes)
        lvType.adapter = adapter
    }

    override fun getLayoutId(): Int = R.layout.fragment_event_type

    override fun onResume() {
        super.onResume()
        // The title text is set again on every resume.
        setTextFromResult(TextManager, StringKey.EVENT_TYPE_TITLE, tvTitle)
    }
}
