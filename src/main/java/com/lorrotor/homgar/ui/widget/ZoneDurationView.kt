/*
 * Inflates view_zone_duration into this LinearLayout and keeps the zone and duration text views of
 * both rows for callers to fill; portKey holds the text looked up for ZONE_PORT.
 */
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
 * With only a Context constructor, this view must be created in code rather than declared in a
 * layout XML.
 */
@SuppressLint("ViewConstructor")
class ZoneDurationView(context: Context) : LinearLayout(context) {
    val portKey = TextManager.lookup.getText(StringKey.ZONE_PORT)
    val tvZone1: TextView
    val tvDuration1: TextView
    val llZone2: LinearLayout
    val tvZone2: TextView
    val tvDuration2: TextView
    init {
        LayoutInflater.from(context).inflate(R.layout.view_zone_duration, this)
        val zone1Layout = findViewById<LinearLayout>(R.id.llZone1)
        tvZone1 = findViewById(R.id.tvZone1)
        tvDuration1 = findViewById(R.id.tvDuration1)

        llZone2 = findViewById(R.id.llZone2)
        tvZone2 = findViewById(R.id.tvZone2)
        tvDuration2 = findViewById(R.id.tvDuration2)

    }

}
