/*
 * Shows the current user's notices from CountryRepository in a list, where tapping a row expands
 * or collapses its content and the back button leaves the screen. On each resume it attaches
 * itself to the presenter, sets the localized title, and saves the newest notice's time in a
 * preference.
 */
package com.lorrotor.homgar.ui.fragment

import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.bean.NoticeBean
import repository.CountryRepository
import presenter.InvitationPresenter
import n2.NoticeListAdapter
import app.ui.ClickBinder
import app.ui.adapter.ViewUtilsKt
import util.LongPreference
import text.StringKey
import app.text.TextManager

/**
 * 家庭邀请通知列表
 */
class HomeInvitationFragment : BaseMvpFragment<InvitationPresenter>() {

  private lateinit var lvHomeInvitation: ListView
  private lateinit var btnBack: ImageButton
  private lateinit var tvTitle: TextView
  private lateinit var notices: ArrayList<NoticeBean>

  /**
   * The key holds both SHARE_TARGET and UID, so each user keeps a separate value, starting at 0.
   */
  private var lastHomeInvite: Long by LongPreference("${Business.SHARE_TARGET}-${Business.UID}_home_invite", 0L)

  override fun getLayoutId(): Int = R.layout.fragment_home_invite

  override fun initViews() {
    lvHomeInvitation = requireView().findViewById(R.id.lvHomeInvitation)
    btnBack = requireView().findViewById(R.id.btnBack)
    tvTitle = requireView().findViewById(R.id.tvTitle)

    mPresenter =  InvitationPresenter()
    getPresenter()

    notices = CountryRepository.getNotices(Business.UID)
    lvHomeInvitation.adapter = NoticeListAdapter(getFragmentContext(), notices)
  }

  override fun initListeners() {
    ClickBinder.bindClick(btnBack) { popBackStack() }

    // 点击条目时展开/收起内容
    ClickBinder.bindItemClick(lvHomeInvitation) { _, view, _, _ ->
        val tvContent = view.findViewById<TextView>(R.id.tvContent)
        // Only a row showing exactly 1 line expands, to 10. Any other value, such as 10, collapses
        // it to 1.
        if (tvContent.maxLines == 1) {
          tvContent.maxLines = 10
        } else {
          tvContent.maxLines = 1
        }
      }
  }

  override fun onResume() {
    super.onResume()
    getPresenter().mView = this
    ViewUtilsKt.setTextFromResult(TextManager.TextLookup, StringKey.HOME_INVITE_TITLE, this.tvTitle)
    // If there is no last notice, the stored time is 0. Otherwise it is that notice's noticeTime.
    with(CountryRepository.getLastNotice(Business.UID)) {
      lastHomeInvite = this?.noticeTime ?: 0
    }
  }
}
