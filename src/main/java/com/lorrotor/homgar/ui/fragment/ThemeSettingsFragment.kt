/*
 * Shows five selectable theme rows and keeps a stored integer flag, 0 to 4, in step with the row
 * the user picks. initView looks up every child view, fills in the page title and each row title,
 * then marks the current choice, and initData attaches the click handlers. A row click writes that
 * row's index to the flag, asks the host activity to apply the matching app_theme style, and
 * re-runs refreshSelection so the check marks follow the new value. Each row title joins a shared
 * theme label with a per-row plan name, and the plan name is drawn monospaced.
 */
package com.lorrotor.homgar.ui.fragment

import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.activity.ReactViewUtils
import app.text.PreferenceDelegate
import text.StringKey
import app.text.TextManager
import app.ui.adapter.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseFragment
import listener.click

class ThemeSettingsFragment : BaseFragment() {
    
    // Persisted index of the selected app theme
    private val themeFlagStore = PreferenceDelegate<Int>("theme_flag", 0)
    private var themeFlag: Int by themeFlagStore
    
    private lateinit var btnBack: ImageButton
    private lateinit var tvTitle: TextView
    private lateinit var tlTheme1: RelativeLayout
    private lateinit var tlTheme2: RelativeLayout
    private lateinit var tlTheme3: RelativeLayout
    private lateinit var tlTheme4: RelativeLayout
    private lateinit var tlTheme5: RelativeLayout
    private lateinit var tvTitle1: TextView
    private lateinit var tvTitle2: TextView
    private lateinit var tvTitle3: TextView
    private lateinit var tvTitle4: TextView
    private lateinit var tvTitle5: TextView
    private lateinit var divider: View
    private lateinit var ivSelected1: ImageView
    private lateinit var ivSelected2: ImageView
    private lateinit var ivSelected3: ImageView
    private lateinit var ivSelected4: ImageView
    private lateinit var ivSelected5: ImageView

    override fun getLayoutId2(): Int {
        return R.layout.fragment_theme_settings
    }

    /**
     * Every lookup must finish before refreshSelection runs at the end, because it reads the
     * ivSelected fields and reading a lateinit field before it is assigned throws.
     */
    override fun initView() {
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tlTheme1 = requireView().findViewById(R.id.tlTheme1)
        tlTheme2 = requireView().findViewById(R.id.tlTheme2)
        tlTheme3 = requireView().findViewById(R.id.tlTheme3)
        tlTheme4 = requireView().findViewById(R.id.tlTheme4)
        tlTheme5 = requireView().findViewById(R.id.tlTheme5)
        tvTitle1 = requireView().findViewById(R.id.tvTitle1)
        tvTitle2 = requireView().findViewById(R.id.tvTitle2)
        tvTitle3 = requireView().findViewById(R.id.tvTitle3)
        tvTitle4 = requireView().findViewById(R.id.tvTitle4)
        tvTitle5 = requireView().findViewById(R.id.tvTitle5)
        divider = requireView().findViewById(R.id.view1)
        ivSelected1 = requireView().findViewById(R.id.ivSelected1)
        ivSelected2 = requireView().findViewById(R.id.ivSelected2)
        ivSelected3 = requireView().findViewById(R.id.ivSelected3)
        ivSelected4 = requireView().findViewById(R.id.ivSelected4)
        ivSelected5 = requireView().findViewById(R.id.ivSelected5)

        TextManager.lookup.setTextFromResult(StringKey.`SETTINGS_THEME_SETTINGS`, tvTitle)
        // Row numbers 1 to 5 pick the PLAN_INDEX_1 to PLAN_INDEX_5 names, one for each theme row.
        bindPlanTitle(tvTitle1, 1)
        bindPlanTitle(tvTitle2, 2)
        bindPlanTitle(tvTitle3, 3)
        bindPlanTitle(tvTitle4, 4)
        bindPlanTitle(tvTitle5, 5)

        refreshSelection()
    }

    override fun initData() {
        // Each row handler ties a row to a flag value and a style: row 1 maps to 0 and
        // app_theme_0, up to row 5, which maps to 4 and app_theme_4. These numbers must stay in
        // step with the comparisons in refreshSelection.
        btnBack.click { popBackStack() }
        tlTheme1.click { 
            themeFlag = 0
            // If no host activity is found, the ?. call skips setTheme, but the flag is still
            // written and the check mark still moves.
            ReactViewUtils.getHomGarActivity(this@ThemeSettingsFragment)?.setTheme(R.style.app_theme_0)
            refreshSelection()
        }

        tlTheme2.click {
            themeFlag = 1
            ReactViewUtils.getHomGarActivity(this@ThemeSettingsFragment)?.setTheme(R.style.app_theme_1)
            refreshSelection()
        }

        tlTheme3.click {
            themeFlag = 2
            ReactViewUtils.getHomGarActivity(this@ThemeSettingsFragment)?.setTheme(R.style.app_theme_2)
            refreshSelection()
        }

        tlTheme4.click {
            themeFlag = 3
            ReactViewUtils.getHomGarActivity(this@ThemeSettingsFragment)?.setTheme(R.style.app_theme_3)
            refreshSelection()
        }

        tlTheme5.click {
            themeFlag = 4
            ReactViewUtils.getHomGarActivity(this@ThemeSettingsFragment)?.setTheme(R.style.app_theme_4)
            refreshSelection()
        }
    }

    /**
     * Builds the label, an optional space and the plan name, then spans everything after the
     * label. With a 5-char label, needSpace true and a 1-char name, the span runs from 5 to 7 and
     * covers both the space and the name.
     */
    private fun bindPlanTitle(view: TextView, planIndex: Int) {
        val builder = SpannableStringBuilder()
        val text = TextManager.lookup.getText(StringKey.`SETTINGS_THEME`)
        val planName = when (planIndex) {
            1 -> TextManager.lookup.getText(StringKey.`PLAN_INDEX_1`)
            2 -> TextManager.lookup.getText(StringKey.`PLAN_INDEX_2`)
            3 -> TextManager.lookup.getText(StringKey.`PLAN_INDEX_3`)
            4 -> TextManager.lookup.getText(StringKey.`PLAN_INDEX_4`)
            5 -> TextManager.lookup.getText(StringKey.`PLAN_INDEX_5`)
            6 -> TextManager.lookup.getText(StringKey.`PLAN_INDEX_6`)
            else -> ""
        }
        builder.append(text)
        if (Business.languageBean.needSpace) {
            builder.append(" ")
        }
        builder.append(planName)
        // The span is attached after all appends, so builder.length is the final length. The start
        // uses the label length, which keeps the label itself out of the span.
        builder.setSpan(MonospaceSpan(getAppContext()), text.length, builder.length, 0)
        view.setText(builder, TextView.BufferType.SPANNABLE)
    }

    private fun refreshSelection() {
        // Each mark is visible only when themeFlag equals its row's value, so at most one shows,
        // and none shows if the stored value falls outside 0 to 4. INVISIBLE keeps each mark's
        // space so the rows don't shift.
        ivSelected1.visibility = if (themeFlag == 0) View.VISIBLE else View.INVISIBLE
        ivSelected2.visibility = if (themeFlag == 1) View.VISIBLE else View.INVISIBLE
        ivSelected3.visibility = if (themeFlag == 2) View.VISIBLE else View.INVISIBLE
        ivSelected4.visibility = if (themeFlag == 3) View.VISIBLE else View.INVISIBLE
        ivSelected5.visibility = if (themeFlag == 4) View.VISIBLE else View.INVISIBLE
    }

    companion object {
    }
}
