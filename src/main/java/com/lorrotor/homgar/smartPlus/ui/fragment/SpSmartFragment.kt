/*
 * Shows the current home's smart scenes in a list, with a hint panel and an add button in place of
 * the list when there are none. initView shows the cached Business.sceneList at once, then asks
 * the server for the home's scenes and passes the result or error to the presenter. showSceneList
 * refills the shared sceneList and redraws. Tapping a scene opens SmartRnActivity with its id. A
 * row's switch, or the menu's open-all and close-all entries, sends one enable request per scene.
 * initView must run before initData and onResume, since it assigns the lateinit views they use.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.SmartSceneQueryResponse
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.smartPlus.ui.activity.SmartRnActivity

import app.activity.ReactViewUtils
import app.device.SmartScenePresenter
import app.device.mvp.SmartSceneView
import app.ui.adapter.ViewUtilsKt.matchesMode
import app.text.Logger
import text.StringKey
import app.text.TextManager
import app.text.ToastUtil
import adapter.SmartSceneAdapter
import app.ui.listeners.SmartLogsMenuAction
import app.ui.listeners.SmartManageMenuAction
import app.ui.onClick

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import org.greenrobot.eventbus.Subscribe
class SpSmartFragment : BaseMvpFragment<SmartScenePresenter>(), SmartSceneView {
    lateinit var titleView: TextView
    lateinit var settingsButton: ImageButton
    lateinit var addButton: ImageButton
    lateinit var sceneRecycler: RecyclerView
    lateinit var hintLayout: LinearLayout
    lateinit var addDeviceButton: Button
    lateinit var infoView: TextView
    var sceneAdapter: SmartSceneAdapter? = null
    /**
     * The one scene list read by the adapter, the 15-scene add limit and switchAll; it is cleared
     * and refilled in place, not replaced.
     */
    @JvmField val sceneList = ArrayList<SmartSceneQueryResponse>()

    fun onPageReady() {
    }

    override fun getLayoutId2(): Int = R.layout.fragment_sp_smart

    override fun initView() {
        presenter = SmartScenePresenter()
        presenter.view = this
        titleView = requireView().findViewById(R.id.tvTitle)
        settingsButton = requireView().findViewById(R.id.btnSettings)
        addButton = requireView().findViewById(R.id.btnAdd)
        sceneRecycler = requireView().findViewById(R.id.rvSmartScene)
        hintLayout = requireView().findViewById(R.id.llHint)
        addDeviceButton = requireView().findViewById(R.id.btnAddDevice)
        infoView = requireView().findViewById(R.id.tvSmartInfo)
        ensureAdapter()
        // The tinted copy is used for the not-pressed state and a fresh, untinted load for the
        // pressed state; mutate keeps the gray filter from spreading to other drawables loaded
        // from the same resource.
        val defaultDrawable = appContext.getDrawable(R.mipmap.btn_plan_more)
        val selectedDrawable = defaultDrawable?.mutate()?.also {
            it.colorFilter = PorterDuffColorFilter(Color.parseColor("#333333"), PorterDuff.Mode.SRC_IN)
        }
        val stateListDrawable = StateListDrawable().apply {
            addState(arrayOf(-android.R.attr.state_pressed).toIntArray(), selectedDrawable)
            addState(arrayOf(android.R.attr.state_pressed).toIntArray(), appContext.getDrawable(R.mipmap.btn_plan_more))
        }
        settingsButton.setImageDrawable(stateListDrawable)
        // Cached scenes are shown before the network reply so the screen is not empty while the
        // request runs.
        sceneList.clear()
        sceneList.addAll(Business.sceneList)
        refreshList()
        val scenePresenter = presenter
        // bindToLifecycle ties the subscription to this view's lifecycle; the presenter gets
        // either the scene list or the error.
        scenePresenter.client.getSmartSceneList(Business.mHome?.hid.orEmpty())
            .configuration()
            .`as`((scenePresenter.view!! as SmartSceneView).bindToLifecycle())
            .subscribe({ scenePresenter.onScenes(it) }, { scenePresenter.onError(it) })
    }

    override fun initData() {
        addButton.onClick {
            // At 15 or more scenes only a toast appears, with "[num]" in the limit text replaced
            // by "15"; below that the editor opens.
            if (sceneList.size >= 15) {
                ToastUtil.showShortToast(
                    TextManager.getText(StringKey.SCENE_CREATE_LIMIT).replace(
                        "[num]",
                        15.toString()
                    )
                )
            } else {
                // The bundle carries no "id" key, unlike onItemClicked, which puts the tapped
                // scene's id.
                val data = Bundle()
                startActivity(Intent(appContext, SmartRnActivity::class.java).putExtra("data", data))
            }
        }
        addDeviceButton.onClick {
            val data = Bundle()
            startActivity(Intent(appContext, SmartRnActivity::class.java).putExtra("data", data))
        }
        settingsButton.onClick { anchorView ->
            val menuView = LayoutInflater.from(appContext).inflate(R.layout.item_sp_smart_scene_setting, null)
            @Suppress("UNUSED_VARIABLE")
            val openAllContainer = menuView.findViewById<LinearLayout>(R.id.llOpenAll)
            @Suppress("UNUSED_VARIABLE")
            val openAllText = menuView.findViewById<TextView>(R.id.tvOpenAll)
            @Suppress("UNUSED_VARIABLE")
            val closeAllContainer = menuView.findViewById<LinearLayout>(R.id.llCloseAll)
            @Suppress("UNUSED_VARIABLE")
            val closeAllText = menuView.findViewById<TextView>(R.id.tvCloseAll)
            val manageContainer = menuView.findViewById<LinearLayout>(R.id.llManage)
            val manageText = menuView.findViewById<TextView>(R.id.tvManage)
            val logsContainer = menuView.findViewById<LinearLayout>(R.id.llLogs)
            val logsText = menuView.findViewById<TextView>(R.id.tvLogs)
            manageText.text = TextManager.getText(StringKey.SCENE_MANAGE)
            logsText.text = TextManager.getText(StringKey.SCENE_LOGS)
            // -2 is WRAP_CONTENT for both sides; focusable together with outside-touchable lets a
            // tap outside the popup dismiss it.
            val popupWindow = PopupWindow(menuView, -2, -2).apply {
                isOutsideTouchable = true
                isFocusable = true
            }
            // measure(0, 0) measures with an unspecified size, so measuredWidth is the menu's
            // natural width before it is shown.
            menuView.measure(0, 0)
            val menuWidth = menuView.measuredWidth
            // Shift the menu left so that its right edge sits at the middle of the settings button
            val xOffset = menuWidth - settingsButton.measuredWidth / 2
            manageContainer.onClick(SmartManageMenuAction(this, popupWindow))
            logsContainer.onClick(SmartLogsMenuAction(this, popupWindow))
            // The popup is dismissed before the batch of switch requests starts.
            openAllContainer.onClick { popupWindow.dismiss(); switchAll(true) }
            closeAllContainer.onClick { popupWindow.dismiss(); switchAll(false) }
            popupWindow.showAsDropDown(anchorView, -xOffset, 0)
        }
    }

    /**
     * The menu's "Open all" / "Close all": each scene whose switch can be used (enabled) and is not
     * yet in that state goes through the list's switch call.
     */
    private fun switchAll(open: Boolean) {
        // Matching indices are collected before any request is sent. Example: for open = true, a
        // scene with open == 1 gives true != true and is skipped, and a scene with enable == 0 is
        // never sent. Each match reuses the row's switch handler, so each one shows loading and
        // makes its own request.
        for (index in sceneList.indices.filter { sceneList[it].enable != 0 && (sceneList[it].open == 1) != open }) {
            sceneAdapter?.listener?.onSwitchChanged(index, open, sceneList[index])
        }
    }

    /**
     * A null list empties the screen and shows the hint rather than keeping the old scenes.
     */
    override fun showSceneList(list: ArrayList<SmartSceneQueryResponse>?) {
        sceneList.clear()
        if (list != null) {
            sceneList.addAll(list)
        }
        ensureAdapter()
        refreshList()
    }

    override fun onResume() {
        super.onResume()
        // The presenter's view is set again on every resume. The texts are re-read from
        // TextManager each time, so text changes made while the fragment was hidden appear on
        // return.
        presenter.view = this
        titleView.text = TextManager.getText(StringKey.SCENE_TITLE)
        addDeviceButton.text = TextManager.getText(StringKey.SCENE_CREATE_SCENE)
        infoView.text = TextManager.getText(StringKey.SCENE_MAIN_INTRODUCTION)
    }

    /**
     * EventBus handler; only an UPDATE_HOME_FRAGMENT action that passes matchesMode is posted to
     * the activity's UI thread, and nothing happens if no activity is found.
     */
    @Subscribe
    fun dealEventMsg(eventMessage: EventMsg) {
        if (
            matchesMode(eventMessage, "msg", "multi") &&
            eventMessage.action === Action.UPDATE_HOME_FRAGMENT
        ) {
            val activity = ReactViewUtils.getHomGarActivity(this)
            activity?.runOnUiThread(androidx.activity.UiActionRunnable(this, 13))
        }
    }

    /**
     * Builds the adapter, its listener and the recycler setup only once; later calls return at
     * once, so showSceneList can call it freely.
     */
    fun ensureAdapter() {
        if (sceneAdapter == null) {
            sceneAdapter = SmartSceneAdapter(appContext, sceneList).also { adapter ->
                adapter.listener = object : SmartSceneAdapter.SceneActionListener {
                    override fun onItemClicked(scene: SmartSceneQueryResponse) {
                        Logger.logError(
                            logTag,
                            "id=" + scene.id
                        )
                        val data = Bundle()
                        data.putInt("id", scene.id)
                        startActivity(
                            Intent(appContext, SmartRnActivity::class.java).putExtra("data", data)
                        )
                    }

                    // The scene and its id are read from sceneList by index, and loading is shown
                    // before the request. The body is {"id": id, "open": 1 or 0}, and the same 1
                    // or 0 is passed with the reply to onSceneSwitched.
                    override fun onSwitchChanged(index: Int, checked: Boolean, model: SmartSceneQueryResponse) {
                        val scene = sceneList[index]
                        val scenePresenter = presenter
                        val id = scene.id
                        (scenePresenter.view as SmartSceneView?)?.showLoading()
                        val jsonObject = JSONObject()
                        jsonObject.put("id", id)
                        jsonObject.put("open", if (checked) 1 else 0)
                        val body = jsonObject.toString()
                            .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                        scenePresenter.client.enableSmartScene(body)
                            .configuration()
                            .`as`((scenePresenter.view!! as SmartSceneView).bindToLifecycle())
                            .subscribe(
                                { scenePresenter.onSceneSwitched(id, if (checked) 1 else 0, it) },
                                { scenePresenter.onError(it) }
                            )
                    }
                }
            }
            // The layout manager and adapter are set only when the adapter is first built, which
            // is why this sits inside the null check.
            sceneRecycler.setLayoutManager(LinearLayoutManager(appContext))
            sceneRecycler.setAdapter(sceneAdapter)
        }
    }

    /**
     * Points the adapter's filteredScenes back at the full sceneList and redraws all rows, then
     * switches between the list and the hint by emptiness.
     */
    fun refreshList() {
        sceneAdapter?.let {
            it.filteredScenes = sceneList
            it.notifyDataSetChanged()
        }
        // With no scenes the recycler is GONE and the hint with its add-device button is shown;
        // otherwise the reverse.
        if (sceneList.isEmpty()) {
            sceneRecycler.visibility = View.GONE
            hintLayout.visibility = View.VISIBLE
        } else {
            sceneRecycler.visibility = View.VISIBLE
            hintLayout.visibility = View.GONE
        }
    }
}
