package com.lorrotor.homgar.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R

/**
 * Only a Context constructor exists, so this view is built in code and cannot be inflated from
 * XML.
 */
@SuppressLint("ViewConstructor")
class ZoneDurationView(context: Context) : LinearLayout(context) {
    /**
     * The text is looked up once, at construction.
     */
    private val portKey = TextManager.lookup.getText(StringKey.ZONE_PORT)
    private val zone1Label: TextView
    private val zone1Duration: TextView
    private val zone2Layout: LinearLayout
    private val zone2Label: TextView
    private val zone2Duration: TextView
    init {
        // Passing this as root attaches the layout's children directly to this LinearLayout.
        LayoutInflater.from(context).inflate(R.layout.view_zone_duration, this)
        val zone1Layout = findViewById<LinearLayout>(R.id.llZone1)
        zone1Label = findViewById(R.id.tvZone1)
        zone1Duration = findViewById(R.id.tvDuration1)

        zone2Layout = findViewById(R.id.llZone2)
        zone2Label = findViewById(R.id.tvZone2)
        zone2Duration = findViewById(R.id.tvDuration2)

    }

}
