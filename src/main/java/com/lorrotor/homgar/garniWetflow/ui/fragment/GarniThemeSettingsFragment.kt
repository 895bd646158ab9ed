/*
 * Lets the user pick one of six app themes and keeps that choice in a stored preference. initView
 * binds the views, builds each row's label and marks the saved choice. initData then wires the
 * clicks. A row click writes its index (0 to 5) to themeFlag, applies the matching style to the
 * host activity when one is found, and calls refreshSelection, which reads themeFlag again to show
 * the check icons. Every view field is lateinit, so initView must run before initData or
 * refreshSelection.
 */
package com.lorrotor.homgar.garniWetflow.ui.fragment

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.text.PreferenceDelegate
import text.StringKey
import app.text.TextManager
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import app.ui.onClick
import util.findAppCompatActivity

class GarniThemeSettingsFragment: BaseFragment() {
    /**
     * Numbered fields run 1 to 6, while the themeFlag value for each row runs 0 to 5; for example,
     * themeLayout3 stores 2.
     */
    lateinit var backButton: ImageButton
    lateinit var titleView: TextView
    lateinit var themeLayout1: RelativeLayout
    lateinit var themeLayout2: RelativeLayout
    lateinit var themeLayout3: RelativeLayout
    lateinit var themeLayout4: RelativeLayout
    lateinit var themeLayout5: RelativeLayout
    lateinit var themeLayout6: RelativeLayout
    lateinit var themeTitle1: TextView
    lateinit var themeTitle2: TextView
    lateinit var themeTitle3: TextView
    lateinit var themeTitle4: TextView
    lateinit var themeTitle5: TextView
    lateinit var themeTitle6: TextView
    lateinit var dividerView: View
    lateinit var selectedIcon1: ImageView
    lateinit var selectedIcon2: ImageView
    lateinit var selectedIcon3: ImageView
    lateinit var selectedIcon4: ImageView
    lateinit var selectedIcon5: ImageView
    lateinit var selectedIcon6: ImageView

    // Index of the selected theme, persisted under "theme_flag"
    var themeFlag: Int by PreferenceDelegate("theme_flag", 0)

    /**
     * Supplies the layout resource that provides every id looked up in initView.
     */
    override fun getLayoutId2() = R.layout.fragment_garni_theme_settings

    override fun initView() {
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)

        themeLayout1 = requireView().findViewById(R.id.tlTheme1)
        themeLayout2 = requireView().findViewById(R.id.tlTheme2)
        themeLayout3 = requireView().findViewById(R.id.tlTheme3)
        themeLayout4 = requireView().findViewById(R.id.tlTheme4)
        themeLayout5 = requireView().findViewById(R.id.tlTheme5)
        themeLayout6 = requireView().findViewById(R.id.tlTheme6)
        themeTitle1 = requireView().findViewById(R.id.tvTitle1)
        themeTitle2 = requireView().findViewById(R.id.tvTitle2)
        themeTitle3 = requireView().findViewById(R.id.tvTitle3)
        themeTitle4 = requireView().findViewById(R.id.tvTitle4)
        themeTitle5 = requireView().findViewById(R.id.tvTitle5)
        themeTitle6 = requireView().findViewById(R.id.tvTitle6)
        dividerView = requireView().findViewById(R.id.view1)

        selectedIcon1 = requireView().findViewById(R.id.ivSelected1)
        selectedIcon2 = requireView().findViewById(R.id.ivSelected2)
        selectedIcon3 = requireView().findViewById(R.id.ivSelected3)
        selectedIcon4 = requireView().findViewById(R.id.ivSelected4)
        selectedIcon5 = requireView().findViewById(R.id.ivSelected5)
        selectedIcon6 = requireView().findViewById(R.id.ivSelected6)

        titleView.text = TextManager.getText(StringKey.SETTINGS_THEME_SETTINGS)

        // The label index is one more than the row's themeFlag value, so themeTitle1 gets
        // PLAN_INDEX_1 and stands for flag 0.
        setTitleText(themeTitle1, 1)
        setTitleText(themeTitle2, 2)
        setTitleText(themeTitle3, 3)
        setTitleText(themeTitle4, 4)
        setTitleText(themeTitle5, 5)
        setTitleText(themeTitle6, 6)

        // Shows the saved choice as soon as the screen opens, before any click.
        refreshSelection()
    }

    override fun initData() {
        backButton.onClick {
            popBackStack()
        }

        themeLayout1.onClick {
            themeFlag = 0
            // If findAppCompatActivity returns null, no theme is applied, but the flag is still
            // saved and the icons still move. setTheme affects views inflated after the call, not
            // views already shown.
            findAppCompatActivity()?.setTheme(R.style.app_theme_0)
            refreshSelection()
        }
        themeLayout2.onClick {
            themeFlag = 1
            findAppCompatActivity()?.setTheme(R.style.app_theme_1)
            refreshSelection()
        }
        themeLayout3.onClick {
            themeFlag = 2
            findAppCompatActivity()?.setTheme(R.style.app_theme_2)
            refreshSelection()
        }
        themeLayout4.onClick {
            themeFlag = 3
            findAppCompatActivity()?.setTheme(R.style.app_theme_3)
            refreshSelection()
        }
        themeLayout5.onClick {
            themeFlag = 4
            findAppCompatActivity()?.setTheme(R.style.app_theme_4)
            refreshSelection()
        }
        themeLayout6.onClick {
            themeFlag = 5
            findAppCompatActivity()?.setTheme(R.style.app_theme_5)
            refreshSelection()
        }
    }

    /**
     * Builds a label of the form theme title, optional space, then ordinal. The monospace span
     * starts at title.length and ends at the full length, so it covers the space and the ordinal
     * but not the title. For index 3 with a space, the span covers " " plus PLAN_INDEX_3.
     */
    fun setTitleText(textView: TextView, index: Int) {
        val builder = SpannableStringBuilder()
        val title = TextManager.getText(StringKey.SETTINGS_THEME)
        builder.append(title)

        // Any index outside 1 to 8 gives an empty ordinal, so the label is only the title plus the
        // optional space.
        val contentValue = when (index) {
            1 -> {
                TextManager.getText(StringKey.PLAN_INDEX_1)
            }
            2 -> {
                TextManager.getText(StringKey.PLAN_INDEX_2)
            }
            3 -> {
                TextManager.getText(StringKey.PLAN_INDEX_3)
            }
            4 -> {
                TextManager.getText(StringKey.PLAN_INDEX_4)
            }
            5 -> {
                TextManager.getText(StringKey.PLAN_INDEX_5)
            }
            6 -> {
                TextManager.getText(StringKey.PLAN_INDEX_6)
            }
            7 -> {
                TextManager.getText(StringKey.PLAN_INDEX_7)
            }
            8 -> {
                TextManager.getText(StringKey.PLAN_INDEX_8)
            }
            else -> {
                ""
            }
        }

        // Some languages join words without spaces, so the separator depends on the current
        // language settings.
        if (Business.languageBean.needSpace) {
            builder.append(" ")
        }

        builder.append(contentValue)
        val end = builder.length
        // The flag value 0 passes no extra span flags.
        builder.setSpan(
            MonospaceSpan(appContext),
            title.length,
            end,
            0
        )
        textView.setText(builder, TextView.BufferType.SPANNABLE)
    }

    /**
     * When themeFlag is in 0 to 5, exactly one icon shows. A stored value outside that range
     * leaves all six hidden. INVISIBLE keeps each icon's space, so the rows do not shift when the
     * selection changes.
     */
    fun refreshSelection() {
        selectedIcon1.visibility = if (themeFlag == 0) View.VISIBLE else View.INVISIBLE
        selectedIcon2.visibility = if (themeFlag == 1) View.VISIBLE else View.INVISIBLE
        selectedIcon3.visibility = if (themeFlag == 2) View.VISIBLE else View.INVISIBLE
        selectedIcon4.visibility = if (themeFlag == 3) View.VISIBLE else View.INVISIBLE
        selectedIcon5.visibility = if (themeFlag == 4) View.VISIBLE else View.INVISIBLE
        selectedIcon6.visibility = if (themeFlag == 5) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Applies the text appearance from style_monospace to the span range set in setTitleText.
     */
    class MonospaceSpan(context: Context) : TextAppearanceSpan(context, R.style.style_monospace)
}
