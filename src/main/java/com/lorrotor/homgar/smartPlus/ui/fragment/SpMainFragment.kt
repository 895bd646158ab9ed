/*
 * Hosts the main tabbed screen: a pager of child pages, a radio-group tab bar with tip dots, and a
 * one-time add-device guide overlay. initView finds the views, creates the presenter and installs
 * the pager adapter. initData then wires listeners to those lateinit views, so it has to run after
 * initView. EventBus messages targeted at "multi" or "SpMainFragment" update the tip on rbMe,
 * trigger log uploads, open home management or jump to the home tab. A home-switch request that
 * arrives while the fragment is not resumed is saved in isFirstSwitchHome and carried out in
 * onResume.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout

import app.device.PushIdPresenter
import mvp.SpMainView
import app.drawable.SelectHomePopupWindow
import app.text.Logger
import app.text.PreferenceDelegate
import app.text.ServiceStarter
import text.StringKey
import app.text.StringResources
import app.ui.listeners.MainPagerAdapter
import app.ui.listeners.MainTabCheckedListener
import app.ui.listeners.SwitchingAnimatorListener
import app.ui.listeners.ViewScaleAnimatorListener

import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.msg.ShowListEffect
import com.lorrotor.homgar.ui.fragment.home.HomeManagementFragment
import com.lorrotor.homgar.ui.widget.AddGuideView
import com.lorrotor.homgar.ui.widget.TipRadioButton
import com.qmuiteam.qmui.widget.QMUIViewPager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import app.ui.ClickBinder

import com.qmuiteam.qmui.arch.effect.Effect
import com.qmuiteam.qmui.arch.effect.QMUIFragmentEffectHandler
class SpMainFragment : BaseMvpFragment<PushIdPresenter>(), SpMainView {
    lateinit var rlParent: RelativeLayout
    lateinit var viewPager: QMUIViewPager
    lateinit var rgTab: RadioGroup
    lateinit var rbHome: TipRadioButton
    lateinit var rbInfo: TipRadioButton
    lateinit var rbMe: TipRadioButton
    lateinit var rbPlan: TipRadioButton
    lateinit var rbSmart: TipRadioButton
    lateinit var llDismiss: View
    lateinit var addGuideView: AddGuideView

    // 是否已显示过添加设备引导
    var showGuide: Boolean by PreferenceDelegate("show_guide", false)
    /**
     * Index of the pager page last forced by a home switch; both switch paths reset it to 0.
     */
    var currentPage = 0
    /**
     * Set when SWITCH_HOME_FRAGMENT arrives while the fragment is not resumed; onResume clears it
     * and performs the switch.
     */
    var isFirstSwitchHome = false

    /**
     * Starts at 1 and refreshData increments it before the check, so the first call sees 2 and
     * uploads the log, while later calls see 3 or more and skip it.
     */
    var mainSize = 1
    /**
     * True once the home selection popup is shown from the effect handler; a click on llDismiss
     * sets it back to false.
     */
    var isShowHomeList = false
    override fun refreshData() {
        mainSize++
        if (mainSize < 3) {
            mPresenter.uploadLog()
        }
    }


    override fun getLayoutId2(): Int {
        return R.layout.fragment_sp_main
    }

    override fun initData() {
        // The tab listener receives this fragment so it can act on the pager and tabs when a radio
        // button is checked.
        rgTab.setOnCheckedChangeListener(MainTabCheckedListener(this@SpMainFragment))
        ClickBinder.setOnClick(llDismiss) {
            isShowHomeList = false
        }
        // Confirming the guide hides it and removes the darkening filter that initView put on the
        // parent background.
        addGuideView.okClickListener = object : AddGuideView.OkClickListener {
            override fun onClick() {
                addGuideView.visibility = View.GONE
                rlParent.background.clearColorFilter()
            }
        }
    }

    override fun initView() {
        // The presenter is created here; onResume points its view back at this fragment again.
        mPresenter = PushIdPresenter()
        mPresenter.view = this

        rlParent = requireView().findViewById(R.id.rlParent)
        viewPager = requireView().findViewById(R.id.viewPager)

        rgTab = requireView().findViewById(R.id.rgTab)
        rbHome = requireView().findViewById(R.id.rbHome)

        rbInfo = requireView().findViewById(R.id.rbInfo)
        rbMe = requireView().findViewById(R.id.rbMe)
        rbPlan = requireView().findViewById(R.id.rbPlan)
        rbSmart = requireView().findViewById(R.id.rbSmart)

        llDismiss = requireView().findViewById(R.id.llDismiss)
        val llTop = requireView().findViewById<LinearLayout>(R.id.llTop)
        addGuideView = requireView().findViewById(R.id.addGuideView)
        // With swiping off, pages change only through the tabs or setCurrentItem calls.
        viewPager.setSwipeable(false)
        viewPager.adapter = MainPagerAdapter(childFragmentManager)
        // The guide appears only when it was never shown and the device list is empty. Both
        // branches set showGuide to true, so a later pass takes the else branch even if there are
        // still no devices.
        if (!showGuide && com.lorrotor.homgar.api.Business.deviceList.isEmpty()) {
            addGuideView.visibility = View.VISIBLE
            // Darkens the parent background with semi-transparent black while the guide is
            // visible.
            rlParent.background.colorFilter = PorterDuffColorFilter(Color.parseColor("#99000000"), PorterDuff.Mode.DARKEN)
            showGuide = true
        } else {
            showGuide = true
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun dealEventBus(msg: EventMsg) {
        // Messages with any other target are ignored.
        if (msg.target == "multi") {
            when (msg.action) {
                Action.SYNC_UNREAD_FEEDBACK -> {
                    rbMe.setTipOn(true)
                }
                Action.BROADCAST_PUSH_INIT -> {
                    mPresenter.uploadLog()
                }
                Action.HOME_UNREAD_FEEDBACK_TIP -> {
                    // data1 must be a Boolean; a null or other value makes this cast throw.
                    val hasUnreadFeedback = msg.data1 as Boolean
                    rbMe.setTipOn(hasUnreadFeedback)
                }
                Action.OPEN_INVITE_FRAGMENT -> {
                    // When the fragment is not resumed the request is dropped, not deferred like
                    // the home switch.
                    if (isResumed) {
                        val homeManFragment = HomeManagementFragment()
                        homeManFragment.arguments = null
                        startFragment(homeManFragment)
                    }
                }

                Action.HOME_INVITE_TIP -> {
                    val hasUnreadInvite = msg.data1 as Boolean
                    rbMe.setTipOn(hasUnreadInvite)
                }

                Action.HOME_CHANGE_PUSH -> {
                    val uid = msg.data1 as String
                    val newName = msg.data2 as String
                }

                else -> {}
            }
        } else if (msg.target == "SpMainFragment") {
            when (msg.action) {
                Action.SWITCH_HOME_FRAGMENT -> {
                    // The switch is postponed until onResume, because the tabs are not on screen
                    // now.
                    if (!isResumed) {
                        isFirstSwitchHome = true
                    } else {
                        // Typefaces are reset to normal before the pager jumps to page 0 without
                        // animation and the home tab is checked.
                        rbHome.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                        rbInfo.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                        rbSmart.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                        rbPlan.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                        rbMe.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
                        viewPager.setCurrentItem(0, false)
                        currentPage = 0
                        rbHome.setChecked(true)
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Plays a 500 ms bounce on a tab: the scale goes from 1 to 0.7 over 250 ms, then back from 0.7
     * to 1 over 250 ms. Each half uses a different update listener, and after() makes the growing
     * half start only when the shrinking half ends.
     */
    fun playTipBounce(tipRadioButton: TipRadioButton) {
        val set = AnimatorSet()
        val valueAnimatorHide = ValueAnimator.ofFloat(1f, 0.7f)
        valueAnimatorHide.duration = 250
        val valueAnimatorShow = ValueAnimator.ofFloat(0.7f, 1f)
        valueAnimatorShow.duration = 250
        valueAnimatorHide.addUpdateListener(ViewScaleAnimatorListener(tipRadioButton))
        valueAnimatorShow.addUpdateListener(SwitchingAnimatorListener(tipRadioButton, 0))
        set.play(valueAnimatorShow).after(valueAnimatorHide)
        set.start()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The handler is registered in onAttach, before any effect can reach this fragment.
        registerEffect(this, object : QMUIFragmentEffectHandler<Effect>(){
            override fun handleEffect(baseEffect: Effect) {
                // This cast depends on shouldHandleEffect having passed only ShowListEffect
                // instances.
                val effect = baseEffect as ShowListEffect
                val window = SelectHomePopupWindow(this@SpMainFragment)
                window.setClippingEnabled(false)
                // Clipping is disabled so the popup may extend past the screen bounds. It is
                // anchored at the top of this fragment's root view.
                window.showAtLocation(view, Gravity.TOP, 0, 0)
                isShowHomeList = true
            }

            // Accepts only ShowListEffect; other effects are not handled here.
            override fun shouldHandleEffect(baseEffect: Effect): Boolean {
                return baseEffect is ShowListEffect
            }
        })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The heartbeat is started with the activity's base context each time this fragment is
        // created.
        ServiceStarter.startHeartBeat(requireActivity().baseContext)
        // 开始心跳
        Logger.logError(TAG, "startHeartBeat")
    }

    override fun onResume() {
        super.onResume()
        mPresenter.view = this

        rbMe.setTipOn(com.lorrotor.homgar.api.Business.inviteHomeList.isNotEmpty())
        // 如果有未读信息
        rbMe.setTipOn(com.lorrotor.homgar.api.Business.inviteHomeList.isNotEmpty() || com.lorrotor.homgar.api.Business.unReadFeedbackList.isNotEmpty())

        // Tab labels are reloaded on every resume, so they follow whatever StringResources
        // currently returns.
        rbHome.setText(StringResources.getText(StringKey.HOME_TITLE))
        rbInfo.setText(StringResources.getText(StringKey.SP_INFO))
        rbSmart.setText(StringResources.getText(StringKey.SCENE_SMART))
        rbPlan.setText(StringResources.getText(StringKey.PLAN_TITLE))
        rbMe.setText(StringResources.getText(StringKey.ME_TITLE))

        // 未显示时收到的切换首页请求，在恢复时执行
        if (isFirstSwitchHome) {
            isFirstSwitchHome = false
            rbHome.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            rbInfo.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            rbSmart.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            rbPlan.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            rbMe.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            viewPager.setCurrentItem(0, false)
            currentPage = 0
            rbHome.setChecked(true)
            // Only this deferred path forwards the switch to SpHomeFragment. The immediate path in
            // dealEventBus switches tabs without posting anything.
            val msg = EventMsg()
            msg.target = "SpHomeFragment"
            msg.action = Action.SWITCH_HOME_FRAGMENT
            EventBus.getDefault().post(msg)
        }
    }

    /**
     * Presenter callback that broadcasts LOG_NOTICE to target "multi". dealEventBus here has no
     * branch for LOG_NOTICE, so this fragment ignores it.
     */
    override fun sendLogNotice() {
        val msg = EventMsg()
        msg.target = "multi"
        msg.action = Action.LOG_NOTICE
        EventBus.getDefault().post(msg)

    }

}
