/*
 * A bottom-sheet dialog offering a rain delay of 24, 48 or 72 hours, shown as three rows. Each row
 * has a check icon, and updateVisibility shows only the icon that matches duration. Row clicks and
 * cancel are bound to action objects that receive the dialog itself. The init block does not bind
 * the confirm button; DialogBuilder.setOnConfirmListener binds it and passes both the caller's
 * lambda and the builder, so a caller must use the builder to get the chosen Duration.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.dialog.RainDelay24hClickAction
import app.dialog.RainDelay48hClickAction
import app.dialog.RainDelay72hClickAction
import app.dialog.RainDelayCancelAction
import app.device.CommonUtils
import app.helpers.AppUtils
import text.StringKey
import app.text.TextManager
import app.ui.adapter.setTextFromResult
import com.lorrotor.homgar.R
import app.ui.ClickBinder
import theme.ThemeColors

class RainDelaySelectDialog(context: Context) : BaseDialog(context) {

    /**
     * Starts at 24 hours, and updateVisibility at the end of init marks that row before the dialog
     * is first shown.
     */
    var duration: Duration = Duration.DURATION_24
    val value1Layout: RelativeLayout
    val value1Text: TextView
    val value2Layout: RelativeLayout
    val value2Text: TextView
    val value3Layout: RelativeLayout
    val value3Text: TextView
    val selected1Icon: ImageView
    val selected2Icon: ImageView
    val selected3Icon: ImageView
    val cancelButton: TextView
    val confirmButton: TextView
    val titleText: TextView

    init {
        setContentView(R.layout.dialog_rain_delay)
        window?.setGravity(Gravity.BOTTOM)
        window?.setWindowAnimations(R.style.dialog_animation)
        val params = window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = params

        value1Layout = findViewById(R.id.rlValue1)
        value1Text = findViewById(R.id.tvValue1)
        value2Layout = findViewById(R.id.rlValue2)
        value2Text = findViewById(R.id.tvValue2)
        value3Layout = findViewById(R.id.rlValue3)
        value3Text = findViewById(R.id.tvValue3)
        selected1Icon = findViewById(R.id.ivSelected1)
        selected2Icon = findViewById(R.id.ivSelected2)
        selected3Icon = findViewById(R.id.ivSelected3)
        cancelButton = findViewById(R.id.btnCancel)
        confirmButton = findViewById(R.id.btnConfirm)
        titleText = findViewById(R.id.tvTitle)

        // One color filter instance is shared by all three icons, so they are tinted alike in the
        // theme color.
        val filter = PorterDuffColorFilter(ThemeColors.getColor(context, 1), PorterDuff.Mode.SRC_IN)
        selected1Icon.colorFilter = filter
        selected2Icon.colorFilter = filter
        selected3Icon.colorFilter = filter

        TextManager.lookup.setTextFromResult(StringKey.TERMINATION_OF_RAIN_DELAY, titleText)
        // Each label joins its number with the same hour string, so the three rows differ only in
        // their number.
        val hours = StringKey.TIME_HOUR_S
        CommonUtils.appendAndSetText(hours, AppUtils.newBuilderWith("24"), value1Text)
        CommonUtils.appendAndSetText(hours, AppUtils.newBuilderWith("48"), value2Text)
        CommonUtils.appendAndSetText(hours, AppUtils.newBuilderWith("72"), value3Text)
        cancelButton.text = TextManager.getText(StringKey.BUTTON_CANCEL_TEXT)
        confirmButton.text = TextManager.getText(StringKey.BUTTON_CONFIRM_TEXT)

        // The dialog is passed into each action so it can reach this dialog's state.
        ClickBinder.bind(value1Layout, RainDelay24hClickAction(this))
        ClickBinder.bind(value2Layout, RainDelay48hClickAction(this))
        ClickBinder.bind(value3Layout, RainDelay72hClickAction(this))
        ClickBinder.bind(cancelButton, RainDelayCancelAction(this))

        // This must run after the icons are found; otherwise the when branches would touch views
        // that are not yet set.
        updateVisibility()
    }

    /**
     * Hides two icons and shows one, so exactly one row looks selected. For example, DURATION_48
     * leaves only selected2Icon visible. Call it after any change to duration, since assigning the
     * field alone does not update the icons.
     */
    fun updateVisibility() {
        when (duration) {
            Duration.DURATION_24 -> {
                selected1Icon.visibility = View.VISIBLE
                selected2Icon.visibility = View.GONE
                selected3Icon.visibility = View.GONE
            }
            Duration.DURATION_48 -> {
                selected1Icon.visibility = View.GONE
                selected2Icon.visibility = View.VISIBLE
                selected3Icon.visibility = View.GONE
            }
            Duration.DURATION_72 -> {
                selected1Icon.visibility = View.GONE
                selected2Icon.visibility = View.GONE
                selected3Icon.visibility = View.VISIBLE
            }
            // Any other value falls back to 24 hours
            else -> {
                duration = Duration.DURATION_24
                selected1Icon.visibility = View.VISIBLE
                selected2Icon.visibility = View.GONE
                selected3Icon.visibility = View.GONE
            }
        }
    }

    enum class Duration {
        DURATION_24,
        DURATION_48,
        DURATION_72
    }

    /**
     * Gives callers the dialog through a field and the only route to a confirm handler.
     */
    class DialogBuilder(context: Context) {
        @JvmField val dialog = RainDelaySelectDialog(context)

        fun setOnConfirmListener(listener: (Duration) -> Unit) {
            // This binding replaces nothing set in init, because init binds no handler to
            // confirmButton.
            ClickBinder.bind(dialog.confirmButton, RainDelaySelectConfirm(listener, this))
        }
    }
}
