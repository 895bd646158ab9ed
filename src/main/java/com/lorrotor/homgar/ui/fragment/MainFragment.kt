/*
 * Hosts the app's main tab screen: a non-swipeable pager whose pages are switched by a radio group
 * of five tab buttons. Tab state lives in currentTab and the pager, and is changed by the check
 * listener, by EventBus messages and by onResume when a home-tab switch was deferred. A home list
 * and dismiss area close the home picker, and selecting a home persists its id per user and tells
 * HomeFragment to switch. On attach, QMUI effect handlers show the home popup or recolor the
 * background. The presenter uploads logs on push init and on retries.
 */
package com.lorrotor.homgar.ui.fragment

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import app.ui.listeners.SwitchingAnimatorListener
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.msg.ShowEventFilter
import com.lorrotor.homgar.msg.ShowListEffect
import com.lorrotor.homgar.ui.fragment.home.HomeManagementFragment
import com.lorrotor.homgar.ui.widget.AddGuideView
import com.lorrotor.homgar.ui.widget.TipRadioButton
import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectHandler
import com.qmuiteam.qmui.widget.QMUIViewPager
import app.dispatch2.EventMsgFactory
import app.text.Logger
import app.text.PreferenceDelegate
import app.text.ServiceStarter
import text.StringKey
import app.text.TextManager
import app.home.actions.MainPagerAdapter
import app.home.actions.MainTabCheckListener
import app.ui.adapter.ViewUtilsKt
import app.device.mvp.PushIdView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.drawable.SelectHomePopupWindow
import app.device.PushIdPresenter
import app.ui.ClickBinder
import theme.ThemeColors

class MainFragment : BaseMvpFragment<PushIdPresenter>(), PushIdView {
  /**
   * Incremented by retryRefresh; starting at 1 with limit 3, the first retry makes it 2 and
   * uploads, the second makes it 3 and stops.
   */
  var retryCount = 1
  /**
   * Pager index of the selected tab; 0 is the home page, and the event filter effect acts only
   * when it is 3.
   */
  var currentTab = 0
  var popupShowing = false
  /**
   * Set when a home-tab switch arrives while not resumed; onResume performs the switch and clears
   * it.
   */
  var pendingSwitchHome = false

  lateinit var rlParent: RelativeLayout
  lateinit var viewPager: QMUIViewPager
  lateinit var rgTab: RadioGroup
  lateinit var rbHome: TipRadioButton
  lateinit var rbEvent: TipRadioButton
  lateinit var rbSmart: TipRadioButton
  lateinit var rbMe: TipRadioButton
  lateinit var rbPlan: TipRadioButton
  lateinit var lvHome: ListView
  lateinit var llDismiss: View

  lateinit var addGuideView: AddGuideView

  /**
   * Persisted flag; initView sets it true on every path, so the first-run guide can appear at most
   * once per install.
   */
  var showGuide by PreferenceDelegate("show_guide", false)

  companion object {
    private const val retryLimit = 3
  }

  override fun initView() {
    presenter = PushIdPresenter()
    presenter.view = this
    rlParent = requireView().findViewById(R.id.rlParent)
    viewPager = requireView().findViewById(R.id.viewPager)
    rgTab = requireView().findViewById(R.id.rgTab)
    rbHome = requireView().findViewById(R.id.rbHome)
    rbEvent = requireView().findViewById(R.id.rbEvent)
    rbSmart = requireView().findViewById(R.id.rbSmart)
    rbMe = requireView().findViewById(R.id.rbMe)
    rbPlan = requireView().findViewById(R.id.rbPlan)
    lvHome = requireView().findViewById(R.id.lvHome)
    llDismiss = requireView().findViewById(R.id.llDismiss)
    val llTop: LinearLayout = requireView().findViewById(R.id.llTop)
    addGuideView = requireView().findViewById(R.id.addGuideView)
    // Swiping is off, so pages change only through the radio group or setCurrentItem calls.
    viewPager.setSwipeable(false)
    val adapter = MainPagerAdapter(childFragmentManager)
    viewPager.adapter = adapter
    // The guide shows only on a first run with no devices loaded; otherwise it stays hidden.
    if (!showGuide && Business.deviceList.isEmpty()) {
      addGuideView.setVisibility(View.VISIBLE)
      // 设置背景半透明，引导只显示一次
      rlParent.background.colorFilter =
          PorterDuffColorFilter(
              Color.parseColor("#99000000"),
              PorterDuff.Mode.DARKEN
          )
      showGuide = true
    } else {
      showGuide = true
    }
  }

  override fun initData() {
    // Tab checks go to MainTabCheckListener, which gets this fragment to drive the pager and tab
    // state.
    rgTab.setOnCheckedChangeListener(MainTabCheckListener(this))
    ClickBinder.bindItemClick(lvHome) { _: AdapterView<*>, _: View, position: Int,
      _: Long ->
      if (position < Business.homeList.size) {
        val shareTarget = Business.SHARE_TARGET
        val shareKey = "current_home_" + Business.UID
        // The key joins the share target with a per-user suffix, so each user keeps a separate
        // current home; the default is empty.
        var currentHomeId : String by PreferenceDelegate(shareTarget + "-" + shareKey, "")
        // Picking the already-current home neither writes the preference nor posts SWITCH_HOME.
        if (currentHomeId != Business.homeList[position].hid) {
          currentHomeId = Business.homeList[position].hid
          //通知首页切换家庭
          val msg = EventMsg()
          msg.target = "HomeFragment"
          ViewUtilsKt.setActionAndPost(msg, Action.SWITCH_HOME, msg)
        }
      } else {
        startFragment(HomeManagementFragment.newInstance())
      }
      // Every item click, whether it selects a home or opens management, marks the popup as
      // closed.
      popupShowing = false
    }
    ClickBinder.bindClick(llDismiss) { popupShowing = false }
    addGuideView.okClickListener = object : AddGuideView.OkClickListener {
      override fun onClick() {
        addGuideView.setVisibility(View.GONE)
      }
    }
  }

  override fun getLayoutId2(): Int {
    return R.layout.fragment_main
  }

  /**
   * Called on failure; log upload is retried only while the count stays below retryLimit.
   */
  override fun retryRefresh() {
    retryCount++
    if (retryCount < retryLimit) {
      presenter.uploadLog()
    }
  }

  /**
   * Runs on the main thread, so it may touch views directly.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun dealEventBus(msg: EventMsg) {
    // Broadcast messages of mode multi are handled first; only other messages are checked for a
    // MainFragment target.
    if (ViewUtilsKt.matchesMode(msg, "msg", "multi")) {
      when (msg.action) {
        Action.BROADCAST_PUSH_INIT -> {
          presenter.uploadLog()
        }
        Action.HOME_INVITE_TIP -> {
          // Both invite and feedback tips share the Me tab badge, so either message overwrites the
          // other's state.
          rbMe.setTipOn((msg.data1 as Boolean))
        }
        Action.HOME_UNREAD_FEEDBACK_TIP -> {
          rbMe.setTipOn((msg.data1 as Boolean))
        }
        Action.SYNC_UNREAD_FEEDBACK -> {
          rbMe.setTipOn(true)
        }
        Action.HOME_CHANGE_PUSH -> {
          val homeId = msg.data1 as String
          val homeName = msg.data2 as String
        }
        Action.OPEN_INVITE_FRAGMENT -> {
          // Opens home management only while resumed; a message arriving in the background is
          // dropped.
          if (isResumed) {
            val fragment = HomeManagementFragment()
            fragment.arguments = null
            startFragment(fragment)
          }
        }
        else -> {}
      }
    }else if (msg.target == "MainFragment") {
      when (msg.action) {
        Action.SWITCH_HOME_FRAGMENT -> {
          if (!isResumed) {//onResume后自动切换
            pendingSwitchHome = true
            return
          }
          // Resets all tab typefaces before selecting home, the same sequence onResume runs for a
          // deferred switch.
          rbHome.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
          rbEvent.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
          rbSmart.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
          rbPlan.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
          rbMe.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
          viewPager.setCurrentItem(0, false)
          currentTab = 0
          rbHome.isChecked = true
        }
        else -> {}
      }
    }
  }

  /**
   * Starts the heartbeat service with the activity's base context when the fragment is created.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ServiceStarter.startHeartBeat(requireActivity().baseContext)
    Logger.logError(TAG, "startHeartBeat")
  }

  override fun onResume() {
    super.onResume()
    // Rebinds the presenter view each resume so callbacks reach this instance.
    presenter.view = this
    // The Me badge is recomputed from the shared invite and feedback lists, overriding any tip set
    // by events while paused.
    rbMe.setTipOn(Business.inviteHomeList.isNotEmpty() || Business.unReadFeedbackList.isNotEmpty())
    // Tab labels are reloaded on every resume so text changes take effect when the screen returns.
    rbHome.text = TextManager.getText(StringKey.HOME_TITLE)
    rbEvent.text = TextManager.getText(StringKey.EVENT_TITLE)
    rbSmart.text = TextManager.getText(StringKey.SCENE_SMART)
    rbPlan.text = TextManager.getText(StringKey.PLAN_TITLE)
    rbMe.text = TextManager.getText(StringKey.ME_TITLE)

    if(pendingSwitchHome) {
      pendingSwitchHome = false
      rbHome.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
      rbEvent.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
      rbSmart.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
      rbPlan.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
      rbMe.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
      viewPager.setCurrentItem(0, false)
      currentTab = 0
      rbHome.isChecked = true
      // After the deferred switch, HomeFragment is told via SWITCH_HOME_FRAGMENT so it can update
      // too.
      val msg = EventMsg()
      msg.target = "HomeFragment"
      ViewUtilsKt.setActionAndPost(msg, Action.SWITCH_HOME_FRAGMENT, msg)
    }

    // Builds a checked/unchecked color list so the selected tab uses the theme color and the
    // others use gray.
    val primaryColor = ThemeColors.getColor(getAppContext(), 4)
    val disableColor = resources.getColor(R.color.app_color_gray)
    val colorStates =
        arrayOf(
          intArrayOf(android.R.attr.state_checked),
          intArrayOf(-android.R.attr.state_checked)
        )
    val colors =
        intArrayOf(
            primaryColor,
            disableColor
        )
    val stateList = ColorStateList(colorStates, colors)
    rbHome.setTextColor(stateList)
    rbPlan.setTextColor(stateList)
    rbSmart.setTextColor(stateList)
    rbEvent.setTextColor(stateList)
    rbMe.setTextColor(stateList)
  }

  /**
   * Posts LOG_NOTICE as a multi-mode message for other subscribers.
   */
  override fun sendLogNotice() {
    val msg = EventMsgFactory.create("multi")
    ViewUtilsKt.setActionAndPost(msg, Action.LOG_NOTICE, msg)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Effect handlers are registered in onAttach, before views exist; both accept every effect of
    // their type.
    registerEffect(this, object : QMUIFragmentEffectHandler<ShowListEffect>() {
      override fun shouldHandleEffect(effect: ShowListEffect): Boolean {
        return true
      }

      override fun handleEffect(effect: ShowListEffect) {
        val selectHomePopupWindow =
            SelectHomePopupWindow(this@MainFragment)
        selectHomePopupWindow.isClippingEnabled = false
        // The popup is anchored at the top of the fragment's root view, with clipping off so it
        // may extend past the window.
        selectHomePopupWindow.showAtLocation(view, Gravity.TOP, 0, 0)
        popupShowing = true
      }
    })

    registerEffect(this, object : QMUIFragmentEffectHandler<ShowEventFilter>() {
      override fun shouldHandleEffect(effect: ShowEventFilter): Boolean {
        return true
      }

      override fun handleEffect(effect: ShowEventFilter) {
        // Background changes apply only on tab 3; white when the filter shows, the app background
        // when it hides.
        if (currentTab == 3) {
          if (effect.show) {
            rlParent.setBackgroundResource(R.color.white)
          } else {
            rlParent.setBackgroundResource(R.color.bg_app)
          }
        }
      }
    })
  }

  /**
   * Shrinks a tab from 1.0 to 0.7 over 250 ms, then restores it to 1.0 over 250 ms, 500 ms in all.
   */
  fun animateTabButton(tab: TipRadioButton) {
    val animatorSet = AnimatorSet()
    val scaleUp = ValueAnimator.ofFloat(1.0f, 0.7f)
    scaleUp.duration = 250
    val scaleDown = ValueAnimator.ofFloat(0.7f, 1.0f)
    scaleDown.duration = 250
    scaleUp.addUpdateListener(SwitchingAnimatorListener(tab, 1))
    scaleDown.addUpdateListener(SwitchingAnimatorListener(tab, 0))
    // play().after() sequences the two animators so the restore starts only after the shrink ends.
    animatorSet.play(scaleDown).after(scaleUp)
    animatorSet.start()
  }
}
