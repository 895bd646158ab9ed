/*
 * Keeps the main screen in step with the bottom tab radio group. On each check change it resets
 * all five tab labels to a normal typeface, reads the pager's current page, and then looks for the
 * tab whose id matches the checked id. The matching tab is animated, its page index (home 0, plan
 * 1, smart 2, event 3, me 4) is shown without a scroll, its label turns bold, the fragment records
 * the index, the parent background changes, and an event message may be posted. Every view field
 * must already be assigned; a null one throws an uninitialized-property exception.
 */
package app.home.actions;

import android.graphics.Typeface;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.ui.fragment.MainFragment;
import com.lorrotor.homgar.ui.widget.TipRadioButton;

import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

public final class MainTabCheckListener implements RadioGroup.OnCheckedChangeListener {
    /**
     * Owner of every view read here; the listener holds no other state and reads the fields afresh
     * on each change.
     */
    public final MainFragment mainFragment;

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        MainFragment mainFragment = this.mainFragment;
        // Throws if the stored fragment is null, before any label is touched.
        Intrinsics.checkNotNullParameter(mainFragment, "this$0");
        TextView textView = mainFragment.rbHome;
        if (textView == null) {
            // Kotlin's helper always throws, so the following throw null is never reached; it only
            // ends the branch for the Java compiler.
            Intrinsics.throwUninitializedPropertyAccessException("rbHome");
            throw null;
        }
        // Style 0 is normal; clearing all five labels first means only the tab matched below ends
        // up bold, whatever was bold before.
        textView.setTypeface(Typeface.DEFAULT, 0);
        TextView textView2 = mainFragment.rbEvent;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rbEvent");
            throw null;
        }
        textView2.setTypeface(Typeface.DEFAULT, 0);
        TextView textView3 = mainFragment.rbSmart;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rbSmart");
            throw null;
        }
        textView3.setTypeface(Typeface.DEFAULT, 0);
        TextView textView4 = mainFragment.rbPlan;
        if (textView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rbPlan");
            throw null;
        }
        textView4.setTypeface(Typeface.DEFAULT, 0);
        TextView textView5 = mainFragment.rbMe;
        if (textView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rbMe");
            throw null;
        }
        textView5.setTypeface(Typeface.DEFAULT, 0);
        // Checked before any branch, so a missing pager fails even when the checked id matches no
        // tab.
        ViewPager viewPager = mainFragment.viewPager;
        if (viewPager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewPager");
            throw null;
        }
        // Read before any setCurrentItem below, so it holds the page shown before this change; the
        // home and me branches use it to decide whether to post.
        int currentItem = viewPager.getCurrentItem();
        View view = mainFragment.rbHome;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rbHome");
            throw null;
        } else if (i == view.getId()) {
            TipRadioButton tipRadioButton = mainFragment.rbHome;
            if (tipRadioButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rbHome");
                throw null;
            }
            // Each branch repeats the same steps in the same order: animate the button, switch the
            // page, bold the label, record the tab, set the background.
            mainFragment.animateTabButton(tipRadioButton);
            ViewPager viewPager2 = mainFragment.viewPager;
            if (viewPager2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                throw null;
            }
            // false makes the pager jump straight to page 0 with no smooth scroll; the index must
            // match MainPagerAdapter, where 0 gives the home page.
            viewPager2.setCurrentItem(0, false);
            TextView textView6 = mainFragment.rbHome;
            if (textView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rbHome");
                throw null;
            }
            // Style 1 is bold, marking the selected tab after the reset above.
            textView6.setTypeface(Typeface.DEFAULT, 1);
            // The recorded index is the same number as the page just shown.
            mainFragment.setCurrentTab(0);
            View view2 = mainFragment.rlParent;
            if (view2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rlParent");
                throw null;
            }
            // Home and smart share one drawable, plan and event use a plain color, and me has its
            // own drawable.
            view2.setBackgroundResource(R.drawable.bg_homgar_home);
            // The message is posted only when the previous page was 1; for example choosing home
            // while page 3 was shown posts nothing.
            if (currentItem == 1) {
                EventMsg createTargetMsg = UtilityHelper.createEventMsg("HomeFragment");
                ViewUtilsKt.setActionAndPost(createTargetMsg, Action.SWITCH_HOME_FRAGMENT, createTargetMsg);
            }
        } else {
            View view3 = mainFragment.rbPlan;
            if (view3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rbPlan");
                throw null;
            } else if (i == view3.getId()) {
                TipRadioButton tipRadioButton2 = mainFragment.rbPlan;
                if (tipRadioButton2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("rbPlan");
                    throw null;
                }
                mainFragment.animateTabButton(tipRadioButton2);
                ViewPager viewPager3 = mainFragment.viewPager;
                if (viewPager3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                    throw null;
                }
                // Page 1 is the plan page in the adapter.
                viewPager3.setCurrentItem(1, false);
                TextView textView7 = mainFragment.rbPlan;
                if (textView7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("rbPlan");
                    throw null;
                }
                textView7.setTypeface(Typeface.DEFAULT, 1);
                // Records index 1, matching the page set above.
                mainFragment.setCurrentTab(1);
                View view4 = mainFragment.rlParent;
                if (view4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("rlParent");
                    throw null;
                }
                // A color resource, where home and smart use a drawable.
                view4.setBackgroundResource(R.color.bg_app);
                // Unlike home, the plan tab posts its switch message every time, whatever page was
                // shown before.
                EventMsg eventMsg = new EventMsg();
                eventMsg.setTarget("SpPlanFragment");
                ViewUtilsKt.setActionAndPost(eventMsg, Action.SWITCH_PLAN_FRAGMENT, eventMsg);
            } else {
                View view5 = mainFragment.rbSmart;
                if (view5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("rbSmart");
                    throw null;
                } else if (i == view5.getId()) {
                    TipRadioButton tipRadioButton3 = mainFragment.rbSmart;
                    if (tipRadioButton3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("rbSmart");
                        throw null;
                    }
                    mainFragment.animateTabButton(tipRadioButton3);
                    ViewPager viewPager4 = mainFragment.viewPager;
                    if (viewPager4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                        throw null;
                    }
                    // Page 2 gives the smart page in the adapter.
                    viewPager4.setCurrentItem(2, false);
                    TextView textView8 = mainFragment.rbSmart;
                    if (textView8 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("rbSmart");
                        throw null;
                    }
                    textView8.setTypeface(Typeface.DEFAULT, 1);
                    // Records index 2, matching the page set above.
                    mainFragment.setCurrentTab(2);
                    View view6 = mainFragment.rlParent;
                    if (view6 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("rlParent");
                        throw null;
                    }
                    view6.setBackgroundResource(R.drawable.bg_homgar_home);
                    // Posted on every smart selection, with no check of the previous page.
                    EventMsg eventMsg2 = new EventMsg();
                    eventMsg2.setTarget("EventFragment");
                    ViewUtilsKt.setActionAndPost(eventMsg2, Action.SWITCH_SMART_FRAGMENT, eventMsg2);
                } else {
                    View view7 = mainFragment.rbEvent;
                    if (view7 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("rbEvent");
                        throw null;
                    } else if (i == view7.getId()) {
                        TipRadioButton tipRadioButton4 = mainFragment.rbEvent;
                        if (tipRadioButton4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rbEvent");
                            throw null;
                        }
                        mainFragment.animateTabButton(tipRadioButton4);
                        ViewPager viewPager5 = mainFragment.viewPager;
                        if (viewPager5 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                            throw null;
                        }
                        // Page 3 gives the event page in the adapter.
                        viewPager5.setCurrentItem(3, false);
                        TextView textView9 = mainFragment.rbEvent;
                        if (textView9 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rbEvent");
                            throw null;
                        }
                        textView9.setTypeface(Typeface.DEFAULT, 1);
                        // Records index 3, matching the page set above.
                        mainFragment.setCurrentTab(3);
                        View view8 = mainFragment.rlParent;
                        if (view8 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rlParent");
                            throw null;
                        }
                        view8.setBackgroundResource(R.color.bg_app);
                        // Posted on every event selection as well.
                        EventMsg eventMsg3 = new EventMsg();
                        eventMsg3.setTarget("EventFragment");
                        ViewUtilsKt.setActionAndPost(eventMsg3, Action.SWITCH_EVENT_FRAGMENT, eventMsg3);
                    } else {
                        View view9 = mainFragment.rbMe;
                        if (view9 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rbMe");
                            throw null;
                        } else if (i == view9.getId()) {
                            TipRadioButton tipRadioButton5 = mainFragment.rbMe;
                            if (tipRadioButton5 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("rbMe");
                                throw null;
                            }
                            mainFragment.animateTabButton(tipRadioButton5);
                            ViewPager viewPager6 = mainFragment.viewPager;
                            if (viewPager6 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                                throw null;
                            }
                            // Page 4 is the last index allowed by the adapter's count of five.
                            viewPager6.setCurrentItem(4, false);
                            TextView textView10 = mainFragment.rbMe;
                            if (textView10 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("rbMe");
                                throw null;
                            }
                            textView10.setTypeface(Typeface.DEFAULT, 1);
                            // Records index 4, matching the page set above.
                            mainFragment.setCurrentTab(4);
                            View view10 = mainFragment.rlParent;
                            if (view10 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("rlParent");
                                throw null;
                            }
                            view10.setBackgroundResource(R.drawable.bg_homgar_me);
                            // Posts only when the previous page was 2; from any other page,
                            // choosing me sends no message.
                            if (currentItem == 2) {
                                EventMsg createTargetMsg2 = UtilityHelper.createEventMsg("SpSmartFragment");
                                ViewUtilsKt.setActionAndPost(createTargetMsg2, Action.SWITCH_ME_FRAGMENT, createTargetMsg2);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The fragment is stored once; since its view fields are read only when a change arrives, they
     * may be assigned after the listener is built.
     */
    public MainTabCheckListener(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }
}
