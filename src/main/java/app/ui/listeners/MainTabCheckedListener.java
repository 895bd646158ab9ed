/*
 * Handles a check change in the main tab radio group by driving the owning fragment. It resets the
 * text style of four tab buttons and then finds the tab whose id matches the checked id. For that
 * tab it bounces the button, moves the view pager to the matching page without animation, records
 * the page on the fragment and recolors the parent layout. In some cases it also posts an event
 * message naming the target fragment. Every view field is read fresh on each call, and one that is
 * still unset ends the call with UninitializedPropertyAccessException naming it.
 */
package app.ui.listeners;

import android.graphics.Typeface;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpMainFragment;
import com.lorrotor.homgar.ui.widget.TipRadioButton;

import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;
import app.util.ColorUtils;
import theme.ThemeColors;

public final class MainTabCheckedListener implements RadioGroup.OnCheckedChangeListener {
   /**
    * The owning fragment is supplied once at construction; this listener reads and changes its
    * views, pager and page record.
    */
   public final SpMainFragment fragment;

   public MainTabCheckedListener(SpMainFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onCheckedChanged(RadioGroup group, int checkedId) {
      SpMainFragment mainFragment = this.fragment;
      // Fails at once if the fragment reference is null, reported under the name this$0.
      Intrinsics.checkNotNullParameter(mainFragment, "this$0");
      TextView tab = mainFragment.rbHome;
      // Each view field is checked right before use. An unset field throws an
      // UninitializedPropertyAccessException carrying its name, and no later step runs.
      if (tab == null) {
         Intrinsics.throwUninitializedPropertyAccessException("rbHome");
         throw null;
      } else {
         // Style 0 is Typeface.NORMAL. Only the home, info, plan and me tabs are reset here, and
         // the smart tab's typeface is left as it is.
         tab.setTypeface(Typeface.DEFAULT, 0);
         tab = mainFragment.rbInfo;
         if (tab == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rbInfo");
            throw null;
         } else {
            tab.setTypeface(Typeface.DEFAULT, 0);
            tab = mainFragment.rbPlan;
            if (tab == null) {
               Intrinsics.throwUninitializedPropertyAccessException("rbPlan");
               throw null;
            } else {
               tab.setTypeface(Typeface.DEFAULT, 0);
               tab = mainFragment.rbMe;
               if (tab == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("rbMe");
                  throw null;
               } else {
                  tab.setTypeface(Typeface.DEFAULT, 0);
                  ViewPager pager = mainFragment.viewPager;
                  if (pager == null) {
                     Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                     throw null;
                  } else {
                     // Read before any setCurrentItem call below, so it holds the page shown
                     // before this change. The home and me branches use it to decide whether to
                     // post their event.
                     int currentItem = pager.getCurrentItem();
                     View tabView = mainFragment.rbHome;
                     if (tabView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("rbHome");
                        throw null;
                     } else if (checkedId == tabView.getId()) {
                        TipRadioButton button = mainFragment.rbHome;
                        if (button != null) {
                           // The bounce plays on the tapped button before the page switch.
                           mainFragment.playTipBounce(button);
                           ViewPager targetPager = mainFragment.viewPager;
                           if (targetPager != null) {
                              // Passing false turns off smooth scrolling, so the page changes at
                              // once.
                              targetPager.setCurrentItem(0, false);
                              // Keeps the fragment's own page record in step with the pager; every
                              // branch does this right after moving the pager.
                              mainFragment.setCurrentPage(0);
                              View parent = mainFragment.rlParent;
                              if (parent != null) {
                                 // Home and info use the ThemeColors color with index 1, plan uses
                                 // white, and me and smart use bg_app.
                                 parent.setBackgroundColor(ThemeColors.getColor(mainFragment.getAppContext(), 1));
                                 // Posted only when arriving from the info page (1). For example,
                                 // switching from plan (2) to home posts nothing.
                                 if (currentItem == 1) {
                                    EventMsg msg = UtilityHelper.createEventMsg("SpHomeFragment");
                                    ViewUtilsKt.setActionAndPost(msg, Action.SWITCH_HOME_FRAGMENT, msg);
                                 }
                              } else {
                                 Intrinsics.throwUninitializedPropertyAccessException("rlParent");
                                 throw null;
                              }
                           } else {
                              Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                              throw null;
                           }
                        } else {
                           Intrinsics.throwUninitializedPropertyAccessException("rbHome");
                           throw null;
                        }
                     } else {
                        tabView = mainFragment.rbInfo;
                        if (tabView == null) {
                           Intrinsics.throwUninitializedPropertyAccessException("rbInfo");
                           throw null;
                        } else if (checkedId == tabView.getId()) {
                           TipRadioButton button = mainFragment.rbInfo;
                           if (button != null) {
                              mainFragment.playTipBounce(button);
                              ViewPager targetPager = mainFragment.viewPager;
                              if (targetPager != null) {
                                 targetPager.setCurrentItem(1, false);
                                 mainFragment.setCurrentPage(1);
                                 View parent = mainFragment.rlParent;
                                 if (parent != null) {
                                    parent.setBackgroundColor(ThemeColors.getColor(mainFragment.getAppContext(), 1));
                                    EventMsg msg = new EventMsg();
                                    msg.setTarget("SpInfoFragment");
                                    ViewUtilsKt.setActionAndPost(msg, Action.SWITCH_INFO_FRAGMENT, msg);
                                 } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("rlParent");
                                    throw null;
                                 }
                              } else {
                                 Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                                 throw null;
                              }
                           } else {
                              Intrinsics.throwUninitializedPropertyAccessException("rbInfo");
                              throw null;
                           }
                        } else {
                           tabView = mainFragment.rbPlan;
                           if (tabView == null) {
                              Intrinsics.throwUninitializedPropertyAccessException("rbPlan");
                              throw null;
                           } else if (checkedId == tabView.getId()) {
                              TipRadioButton button = mainFragment.rbPlan;
                              if (button != null) {
                                 mainFragment.playTipBounce(button);
                                 ViewPager targetPager = mainFragment.viewPager;
                                 if (targetPager != null) {
                                    targetPager.setCurrentItem(2, false);
                                    mainFragment.setCurrentPage(2);
                                    View parent = mainFragment.rlParent;
                                    if (parent != null) {
                                       parent.setBackgroundResource(R.color.white);
                                       EventMsg msg = new EventMsg();
                                       msg.setTarget("SpPlanFragment");
                                       ViewUtilsKt.setActionAndPost(msg, Action.SWITCH_PLAN_FRAGMENT, msg);
                                    } else {
                                       Intrinsics.throwUninitializedPropertyAccessException("rlParent");
                                       throw null;
                                    }
                                 } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                                    throw null;
                                 }
                              } else {
                                 Intrinsics.throwUninitializedPropertyAccessException("rbPlan");
                                 throw null;
                              }
                           } else {
                              tabView = mainFragment.rbMe;
                              if (tabView == null) {
                                 Intrinsics.throwUninitializedPropertyAccessException("rbMe");
                                 throw null;
                              } else if (checkedId == tabView.getId()) {
                                 TipRadioButton button = mainFragment.rbMe;
                                 if (button != null) {
                                    mainFragment.playTipBounce(button);
                                    ViewPager targetPager = mainFragment.viewPager;
                                    if (targetPager != null) {
                                       targetPager.setCurrentItem(3, false);
                                       mainFragment.setCurrentPage(3);
                                       View parent = mainFragment.rlParent;
                                       if (parent != null) {
                                          parent.setBackgroundResource(R.color.bg_app);
                                          // Posted only when leaving the plan page (2). Arriving
                                          // from home, info or smart posts nothing.
                                          if (currentItem == 2) {
                                             EventMsg msg = UtilityHelper.createEventMsg("SpMeFragment");
                                             ViewUtilsKt.setActionAndPost(msg, Action.SWITCH_ME_FRAGMENT, msg);
                                          }
                                       } else {
                                          Intrinsics.throwUninitializedPropertyAccessException("rlParent");
                                          throw null;
                                       }
                                    } else {
                                       Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                                       throw null;
                                    }
                                 } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("rbMe");
                                    throw null;
                                 }
                              } else {
                                 tabView = mainFragment.rbSmart;
                                 if (tabView == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("rbSmart");
                                    // Smart tab, page 4, with the bg_app background and its event
                                    // always posted. If checkedId matches none of the five ids,
                                    // the call ends after the typeface reset with no page change.
                                    throw null;
                                 } else if (checkedId == tabView.getId()) {
                                    TipRadioButton button = mainFragment.rbSmart;
                                    if (button != null) {
                                       mainFragment.playTipBounce(button);
                                       ViewPager targetPager = mainFragment.viewPager;
                                       if (targetPager != null) {
                                          targetPager.setCurrentItem(4, false);
                                          mainFragment.setCurrentPage(4);
                                          View parent = mainFragment.rlParent;
                                          if (parent != null) {
                                             parent.setBackgroundResource(R.color.bg_app);
                                             EventMsg msg = new EventMsg();
                                             msg.setTarget("SpSmartFragment");
                                             ViewUtilsKt.setActionAndPost(msg, Action.SWITCH_SMART_FRAGMENT, msg);
                                          } else {
                                             Intrinsics.throwUninitializedPropertyAccessException("rlParent");
                                             throw null;
                                          }
                                       } else {
                                          Intrinsics.throwUninitializedPropertyAccessException("viewPager");
                                          throw null;
                                       }
                                    } else {
                                       Intrinsics.throwUninitializedPropertyAccessException("rbSmart");
                                       throw null;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }
}
