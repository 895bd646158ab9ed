/*
 * Shows the home's smart scenes as a list in which each can be deleted. initView finds the views,
 * makes the presenter and binds the adapter to sceneList, and initData then wires the back button
 * and the adapter's delete listener. A delete asks for confirmation in a dialog, shows loading and
 * posts the scene id. HomeUpdateHandler or CallbackAdapter handles the reply. refreshScenes
 * rebuilds the list from Business.sceneList, at start and on each matching UPDATE_HOME_FRAGMENT
 * event, and swaps between the list and an empty-state hint.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import adapter.SmartSceneManageAdapter
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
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
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import org.greenrobot.eventbus.Subscribe
import text.StringKey
import app.text.TextManager
import app.device.mvp.SmartManageView
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import app.device.CallbackAdapter
import app.device.ClientPresenterAlt
import app.device.HomeUpdateHandler
import ui.avoidFastClick
import app.ui.adapter.ViewUtilsKt.matchesMode

class SpSmartManageFragment : BaseMvpFragment<ClientPresenterAlt>(), SmartManageView {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    lateinit var btnBack: ImageButton
    lateinit var tvTitle: TextView
    lateinit var llHint: LinearLayout
    lateinit var tvHint: TextView
    lateinit var llManage: LinearLayout
    lateinit var tvDeleteAll: TextView
    lateinit var rvDeleteManage: RecyclerView

    /**
     * Built over the same sceneList instance, so refilling that list and calling
     * notifyDataSetChanged updates the rows.
     */
    lateinit var adapter: SmartSceneManageAdapter
    val sceneList = ArrayList<SmartSceneQueryResponse>()

    override fun getLayoutId2(): Int {
        return R.layout.fragment_sp_smart_manage
    }

    override fun initData() {
        btnBack.avoidFastClick { this@SpSmartManageFragment.popBackStack() }

        // This sets a property on adapter, so it relies on initView having created it.
        adapter.listener = object : SmartSceneManageAdapter.SceneDeleteListener {
            override fun onDeleteClicked(position: Int, scene: SmartSceneQueryResponse) {
                // The dialog and request use the scene at this position in sceneList, not the
                // scene argument.
                val requestScene = sceneList[position]

                HintDialog.DialogBuilder(getAppContext()).apply {
                    // DELETE_CONFIRM text with "[name]" replaced by the scene title text, then
                    // CRLF and the name in brackets, e.g. a scene named Lawn ends the hint with
                    // "\r\n(Lawn)".
                    setHintText(
                        TextManager.getText(StringKey.DELETE_CONFIRM).replace(
                            "[name]",
                            TextManager.getText(StringKey.SCENE_TITLE)
                        ) + "\r\n(" + requestScene.sceneName + ")"
                    )

                    setConfirmListener(TextManager.getText(StringKey.BUTTON_DELETE_TEXT)) {
                        val sceneId = requestScene.id
                        presenter.view?.showLoading()
                        val jsonObject = JSONObject()
                        jsonObject.put("id", sceneId)
                        // The body is the JSON object {"id": sceneId} sent as UTF-8
                        // application/json.
                        val requestBody: RequestBody = jsonObject.toString()
                            .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                        presenter.client.deleteSmartScene(requestBody)
                            .configuration()
                            .`as`(presenter.view!!.bindToLifecycle())
                            .subscribe(
                                HomeUpdateHandler(presenter, sceneId, 1),
                                CallbackAdapter(presenter, 6)
                            )
                    }
                }.fitHintGravity(true).show()
            }
        }
    }

    override fun initView() {
        // Created here, while its view is attached in onResume.
        presenter = ClientPresenterAlt()

        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        llHint = requireView().findViewById(R.id.llHint)
        tvHint = requireView().findViewById(R.id.tvHint)
        llManage = requireView().findViewById(R.id.llManage)
        tvDeleteAll = requireView().findViewById(R.id.tvDeleteAll)
        rvDeleteManage = requireView().findViewById(R.id.rvDeleteManage)

        adapter = SmartSceneManageAdapter(getAppContext(), sceneList)
        rvDeleteManage.layoutManager = LinearLayoutManager(getAppContext())
        rvDeleteManage.adapter = adapter

        // Delete-all stays hidden; only single deletes are offered.
        tvDeleteAll.visibility = View.GONE

        refreshScenes()
    }

    /** The end of a scene delete (HomeUpdateHandler): the loading shown for it closes. */
    override fun onViewDestroyed() {
        hideLoading()
    }

    override fun onResume() {
        super.onResume()
        // Reattached on every resume, and the titles reload from TextManager each time.
        presenter.view = this
        tvTitle.text = TextManager.getText(StringKey.SCENE_MANAGE)
        tvHint.text = TextManager.getText(StringKey.SCENE_NO_SCENE)
    }

    @Subscribe
    fun dealEventMsg(msg: EventMsg) {
        // Only UPDATE_HOME_FRAGMENT events that pass matchesMode(msg, "msg", "multi") refresh the
        // list, and they are moved to the UI thread; with no activity the refresh is dropped.
        if (matchesMode(msg, "msg", "multi") && msg.action == Action.UPDATE_HOME_FRAGMENT) {
            activity?.runOnUiThread(::refreshScenes)
        }
    }

    fun refreshScenes() {
        // Copies the current shared scene list rather than holding Business.sceneList directly.
        sceneList.clear()
        sceneList.addAll(Business.sceneList)
        adapter.notifyDataSetChanged()

        // An empty list hides the manage area and shows the no-scene hint; otherwise the reverse.
        if (sceneList.isEmpty()) {
            llManage.visibility = View.GONE
            llHint.visibility = View.VISIBLE
        } else {
            llManage.visibility = View.VISIBLE
            llHint.visibility = View.GONE
        }
    }
}
