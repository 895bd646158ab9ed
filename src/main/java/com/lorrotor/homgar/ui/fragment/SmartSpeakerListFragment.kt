/*
 * Shows the user's smart speakers in a list and opens a web page for the one tapped. initView
 * creates a ClientHolderPresenter, attaches an adapter to speakerList and requests the list
 * through the presenter's homgarClient. On success it hides the loading indicator and passes the
 * result to showSpeakers. Errors go to CallbackHandler with code 3. showSpeakers replaces the list
 * behind the adapter, and a tap passes the matching SmartSpeakerBean to SmartSpeakerWebFragment
 * under the "data" key.
 */
package com.lorrotor.homgar.ui.fragment

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.device.CallbackHandler
import app.device.ClientHolderPresenter
import app.device.mvp.SmartSpeakerView
import text.StringKey
import app.text.TextManager
import app.ui.adapter.SmartSpeakerAdapter
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.SmartSpeakerBean
import listener.bindClick
import listener.bindItemClick

class SmartSpeakerListFragment : BaseMvpFragment<ClientHolderPresenter>(), SmartSpeakerView {
    private lateinit var backButton: ImageButton
    private lateinit var titleView: TextView
    private lateinit var speakerListView: ListView

    /**
     * showSpeakers replaces this field and the adapter's list with the same object. Item clicks
     * index into it, so positions match the rows shown.
     */
    private var speakerList: ArrayList<SmartSpeakerBean> = ArrayList()

    private lateinit var speakerAdapter: SmartSpeakerAdapter

    public override fun getLayoutId2(): Int {
        return R.layout.fragment_smart_speaker_list
    }

    public override fun initView() {
        presenter = ClientHolderPresenter()
        presenter.view = this
        backButton = requireView().findViewById(R.id.btnBack)
        titleView = requireView().findViewById(R.id.tvTitle)
        speakerListView = requireView().findViewById(R.id.lvSmartSpeaker)

        titleView.text = TextManager.getText(StringKey.SMART_SPEAKER_TITLE)
        speakerAdapter = SmartSpeakerAdapter(appContext, speakerList)
        speakerListView.adapter = speakerAdapter
        val speakerPresenter = presenter
        // The loading indicator is shown before the request and hidden only in the success
        // callback.
        speakerPresenter.view?.showLoading()
        // The subscription is bound to the view's auto-dispose scope. view must be non-null here,
        // which holds because it was just set above.
        speakerPresenter.homgarClient.getSmartSpeakerList().configuration()
            .`as`(speakerPresenter.view!!.bindAutoDispose())
            .subscribe({
                speakerPresenter.view?.hideLoading()
                speakerPresenter.view?.showSpeakers(it.get())
            }, CallbackHandler(speakerPresenter, 3))
    }

    override fun onResume() {
        super.onResume()
        presenter.view = this
    }

    override fun initData() {
        backButton.bindClick {
            popBackStack()
        }

        //列表点击事件
        speakerListView.bindItemClick { _, _, position: Int, _ ->
            if (position < speakerList.size && position > -1) {
                // This line is reached only for positions inside speakerList; any other position
                // does nothing.
                val speaker: SmartSpeakerBean = speakerList[position]
                val bundle = Bundle()
                bundle.putParcelable("data", speaker)
                startFragment(SmartSpeakerWebFragment().apply {
                    arguments = bundle
                })
            }
        }
    }

    /**
     * Updates the field and the adapter together before notifyDataSetChanged. Replacing only one
     * of them would let clicks and rows disagree.
     */
    override fun showSpeakers(array: ArrayList<SmartSpeakerBean>) {
        speakerList = array
        speakerAdapter.speakers = speakerList
        speakerAdapter.notifyDataSetChanged()
    }
}
