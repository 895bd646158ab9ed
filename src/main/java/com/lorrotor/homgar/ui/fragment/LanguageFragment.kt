/*
 * Shows a list of app languages and lets the user pick a different one. initView creates the
 * presenter, binds the views and requests the language list while a progress indicator shows. The
 * view callbacks showLanguages and showDefaultLanguages fill the list and mark the entry whose
 * code equals Business.language. Tapping an unselected entry fetches the language config and
 * passes it, with that entry, to TaskDispatcher. onLanguageChanged then refreshes the marks and
 * the title, and notifies other screens over EventBus.
 */
package com.lorrotor.homgar.ui.fragment

import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.device.LanguageConsumer
import app.device.LanguagePresenter
import app.device.mvp.LanguageView
import app.dispatch2.TaskDispatcher
import app.dispatch2.PresenterResponseHandler
import app.handler.ErrorHandler
import text.StringKey
import app.text.TextManager
import app.ui.adapter.AppLanguageAdapter
import app.ui.adapter.ViewUtilsKt.setActionAndPost
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.RxScheduler
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.LanguageBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import org.greenrobot.eventbus.EventBus
import listener.click
import listener.itemClick

class LanguageFragment : BaseMvpFragment<LanguagePresenter>(), LanguageView {

    /**
     * The adapter and the item-click handler share this list, so a clicked position indexes the
     * same entries the ListView shows.
     */
    var list = ArrayList<LanguageBean>()

    lateinit var lvLanguage: ListView

    lateinit var btnBack: ImageButton

    lateinit var tvTitle: TextView

    lateinit var adapter: AppLanguageAdapter

    override fun showLanguages(list: ArrayList<LanguageBean>) {
        this.list = list
        for (language in list) {
            // Only entries whose code matches are marked. For example, with Business.language "de"
            // only Deutsch is selected, and an unknown code selects none.
            language.isSelected = language.code == Business.language
        }
        adapter = AppLanguageAdapter(appContext, this.list)
        lvLanguage.adapter = adapter
    }

    /**
     * Uses lvLanguage and btnBack set in initView. Both are lateinit, so calling this first
     * throws.
     */
    public override fun initData() {
        btnBack.click {
            popBackStack()
        }
        lvLanguage.itemClick { _, _, position, _ ->
            //切换到未选中的语言
            val languageBean = list[position]
            // Tapping the already selected entry sends no request.
            if (!languageBean.isSelected) {
                val languagePresenter = presenter
                val observable = ServiceGenerator.createHomgarService().getLanguageConfig()
                    .compose(RxScheduler.Obs_local_io_main())
                // view!! needs the presenter's view, which initView assigns.
                observable.`as`(languagePresenter.view!!.bindLifecycle())
                    .subscribe(TaskDispatcher(languagePresenter, 7, languageBean), PresenterResponseHandler(languagePresenter, 26))
            }
        }
    }

    public override fun initView() {
        presenter = LanguagePresenter()
        presenter.view = this

        lvLanguage = requireView().findViewById(R.id.lvLanguage)
        btnBack = requireView().findViewById(R.id.btnBack)
        tvTitle = requireView().findViewById(R.id.tvTitle)

        val languagePresenter = presenter
        languagePresenter.view?.showProgress()
        val observable = configuration(languagePresenter.anonymousClient.getLanguageList())
        observable.`as`(languagePresenter.view!!.bindLifecycle())
            .subscribe(LanguageConsumer(languagePresenter, 0), ErrorHandler(languagePresenter, 28))
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_language
    }

    override fun showDefaultLanguages() {
        val bean = LanguageBean("zh-CN", "简体中文", 0, 0, 2)
        val bean1 = LanguageBean("en", "English", 1, 1, 3)
        val bean2 = LanguageBean("de", "Deutsch", 1, 1, 3)
        // These are added to whatever the list already holds; it is not cleared first.
        list.add(bean)
        list.add(bean1)
        list.add(bean2)
        for (language in this.list) {
            language.isSelected = language.code == Business.language
        }
        adapter = AppLanguageAdapter(appContext, this.list)
        lvLanguage.adapter = this.adapter
    }

    override fun onResume() {
        super.onResume()
        // Re-attaches this fragment as the presenter's view on every resume, so later callbacks
        // reach it.
        presenter.view = this
        setTextFromResult(TextManager, StringKey.SETTINGS_LANGUAGE, tvTitle)
    }

    /**
     * adapter is lateinit, so showLanguages or showDefaultLanguages must have run before this.
     */
    override fun onLanguageChanged() {
        for (language in list) {
            language.isSelected = language.code == Business.language
        }
        adapter.languages = this.list
        adapter.notifyDataSetChanged()
        tvTitle.text = TextManager.getText(StringKey.SETTINGS_LANGUAGE)
        // Posts two separate messages: this one asks the home fragment to update, and the next
        // carries LOG_NOTICE through setActionAndPost.
        EventBus.getDefault().post(EventMsg().apply {
            mode = "multi"
            action = Action.UPDATE_HOME_FRAGMENT
        })

        val eventMsg = EventMsg()
        eventMsg.mode = "multi"
        setActionAndPost(eventMsg, Action.LOG_NOTICE, eventMsg)
    }

    companion object {
        const val REQUEST_CODE = 0
    }
}
