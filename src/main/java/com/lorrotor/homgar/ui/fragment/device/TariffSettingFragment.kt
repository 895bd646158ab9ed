/*
 * Shows a device's tariff entries in a list and opens an editor fragment to change one entry or to
 * add a new one, with at most six entries. onCreate reads the "MID" argument and loads that
 * device's tariff. initView finds the views and builds the adapter, and initData wires the click
 * handlers. Both onResume and onTariffSaved call refreshTariffView, which reloads the tariff
 * before drawing, so changes saved elsewhere appear here. The handlers read the shared tariff
 * field when clicked, so they act on the most recent load.
 */
package com.lorrotor.homgar.ui.fragment.device

import app.ui.adapter.TariffAdapter
import app.ui.adapter.setTextFromResult
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.TariffBean
import com.lorrotor.homgar.bean.TariffItemBean
import app.device.mvp.TariffSettingView
import extensions.homgarActivity
import app.device.DeviceParamPresenter
import app.touch.TouchDispatcher
import app.ui.ClickBinder
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil

class TariffSettingFragment : BaseMvpFragment<DeviceParamPresenter>(), TariffSettingView {
    // UI Components
    lateinit var backButton: ImageButton
    lateinit var titleView: TextView
    lateinit var addButton: ImageButton
    lateinit var switchTitleView: TextView
    lateinit var switchBox: CheckBox
    lateinit var tariffRecyclerView: RecyclerView
    lateinit var adapter: TariffAdapter


    /**
     * Device id from the "MID" argument, or empty if it is absent; loadTariff and every editor
     * launch use it.
     */
    var mid = ""
    /**
     * Starts as a new TariffBean so handlers have an object before the first load; each loadTariff
     * call replaces it.
     */
    var tariff = TariffBean()

    /**
     * Uses views and the adapter assigned in initView, so it must run after initView or a lateinit
     * access throws.
     */
    override fun initData() {
        ClickBinder.bind(backButton) {
            this.popBackStack()
        }
        ClickBinder.bind(addButton) {
            // Caps the list at six: with five entries the editor opens for a sixth at position 5;
            // with six, a toast is shown instead.
            if (tariff.getTariffItems().size < 6) {
                // An empty list puts the new item at position 0; otherwise it goes at the index
                // equal to the current count, so three entries give position 3.
                if (tariff.getTariffItems().isEmpty()) {
                    this.startFragment(TariffItemSettingsFragment().apply {
                        arguments = Bundle().apply {
                            putString("MID", mid)
                            putParcelable("data", TariffItemBean())
                            putBoolean("is_new", true)
                            putInt("position", 0)
                        }
                    })
                } else {
                    this.startFragment(TariffItemSettingsFragment().apply {
                        arguments = Bundle().apply {
                            putString("MID", mid)
                            putParcelable("data", TariffItemBean())
                            putBoolean("is_new", true)
                            putInt("position", tariff.getTariffItems().size)
                        }
                    })
                }
            } else
                ToastUtil.showShortToast("数量已达上限111")
        }
        switchBox.setOnTouchListener(TouchDispatcher(this, 4))
        // Sends the existing entry with is_new false and its list index, so the editor changes
        // that slot instead of adding one.
        adapter.clickListener = object : TariffAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {

                this@TariffSettingFragment.startFragment(TariffItemSettingsFragment().apply {
                    arguments = Bundle().apply {
                        putString("MID", mid)
                        putParcelable("data", tariff.getTariffItems()[position])
                        putBoolean("is_new", false)
                        putInt("position", position)
                    }
                })
            }
        }

    }

    override fun initView() {
        presenter = DeviceParamPresenter()
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        addButton = requireView().findViewById(R.id.btnAdd)
        switchTitleView = requireView().findViewById(R.id.tvSwitchTitle)
        switchBox = requireView().findViewById(R.id.cbSwitch)
        tariffRecyclerView = requireView().findViewById(R.id.rvTariff)
        TextManager.TextLookup.setTextFromResult(StringKey.DEVICE_TARIFF_SETTINGS, titleView)
        switchTitleView.setText(TextManager.TextLookup.getText(StringKey.TITLE_SWITCH))
        // Starts empty; refreshTariffView later sets tariffs to the loaded items.
        adapter = TariffAdapter(appContext, ArrayList<TariffItemBean>())
        tariffRecyclerView.layoutManager = LinearLayoutManager(appContext)
        tariffRecyclerView.adapter = adapter

    }

    /**
     * If no main device matches mid, the host activity is finished and tariff keeps its previous
     * value.
     */
    fun loadTariff() {
        val md = Business.getMainDevice(mid)
        if (md == null) {
            this.homgarActivity?.finish()
            return
        }
        tariff = md.tariff
    }

    /**
     * The checkbox shows whether tariffType is above zero. The adapter gets the items in both
     * cases, but the list is visible only when the box is checked.
     */
    fun refreshTariffView() {
        loadTariff()
        switchBox.isChecked = tariff.tariffType > 0
        if (switchBox.isChecked) {
            adapter.tariffs = tariff.getTariffItems()
            adapter.notifyDataSetChanged()
            tariffRecyclerView.visibility = View.VISIBLE
        } else {
            adapter.tariffs = tariff.getTariffItems()
            adapter.notifyDataSetChanged()
            tariffRecyclerView.visibility = View.GONE

        }
    }

    /**
     * requireArguments throws if the fragment was created without arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ar = requireArguments()
        mid = ar.getString("MID", "")
        loadTariff()
    }

    override fun onTariffSaved() {
        refreshTariffView()
    }

    companion object {
        const val requestCode = 0
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_tariff_setting
    }

    /**
     * Sets the presenter's view before refreshing, so presenter callbacks such as onTariffSaved
     * reach this fragment.
     */
    override fun onResume() {
        super.onResume()
        presenter.view = this
        refreshTariffView()
    }
}
