/*
 * Gives touch feedback for one view in each of ten fragment screens by changing that view's alpha
 * as a press starts and ends. A single listener class serves all ten. The index given to the
 * constructor picks which fragment type the stored fragment is cast to and which of its views is
 * faded. Indices 0 to 8 map one to one, and every other value falls to the HWS388WRF_V7Fragment
 * branch. onTouch returns false on every path, so the touch is never consumed. The faded view must
 * already be set on the fragment when the first touch arrives, or the touch throws.
 */
package app.ui.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpHomeFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS012ARF.HCS012ARFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS0528ARF.HCS0528ARFFragment;
import com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3.HIS019WRF_V3Fragment;
import com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.TiCoreControllerPortFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4.HTV113FRF_V4PortFragment;
import com.lorrotor.homgar.ui.fragment.device.HWG004WRF.HWG004WRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2.HWS019WRF_V2Fragment;
import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRF_V7Fragment;

import kotlin.jvm.internal.Intrinsics;

// Dims a fragment's view while it is pressed; index selects the fragment type.
public final class AlphaTouchListener implements View.OnTouchListener {
    /**
     * Chooses the branch in onTouch. The values 0 through 8 each name one fragment type, and any
     * other number, negative ones included, is treated as HWS388WRF_V7Fragment. It must match the
     * runtime type of fragment, or the cast in onTouch throws ClassCastException on the first
     * touch.
     */
    public final int index;
    /**
     * The screen whose view is faded. It is held as BaseFragment and cast in onTouch according to
     * index. A null fragment passes the cast but makes the null check straight after it throw, on
     * every touch.
     */
    public final BaseFragment fragment;

    /**
     * Gives press feedback by fading one control of the fragment to half opacity on ACTION_DOWN
     * and restoring full opacity on ACTION_UP or ACTION_CANCEL. The raw action value is compared, so
     * moves and every other action leave the alpha as it is.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Every branch below has the same shape: cast, null-check the fragment, then write the
        // alpha of one view field on down and on up or cancel. Only the cast type, the field and
        // the property name in the exception message differ, so a change to the feedback values
        // must be repeated in all ten branches.
        switch (this.index) {
            // Index 0 fades the home screen's manageRoomButton.
            case 0: {
                final SpHomeFragment homeFragment = (SpHomeFragment) this.fragment;
                final SpHomeFragment.Companion companion = SpHomeFragment.Companion;
                // This runs after the cast, so a mismatched index fails with ClassCastException
                // before this null check is reached.
                Intrinsics.checkNotNullParameter(homeFragment, "this$0");
                // Example: a tap delivers ACTION_DOWN (alpha 0.5), some ACTION_MOVE events (no
                // change) and ACTION_UP (alpha 1.0). If a parent takes over the gesture,
                // ACTION_CANCEL arrives instead of ACTION_UP and still restores 1.0, so the
                // control is not left dimmed.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The field is read fresh from the fragment on every event; the listener
                        // caches no view.
                        final View view2 = homeFragment.manageRoomButton;
                        if (view2 == null) {
                            // The message names the property btnManageRoom, not the field name
                            // manageRoomButton, so search for that name when this error is
                            // reported. The call always throws, so the throw null after it is
                            // never reached.
                            Intrinsics.throwUninitializedPropertyAccessException("btnManageRoom");
                            throw null;
                        }
                        // View alpha runs from 0 (transparent) to 1 (opaque). The view stays laid
                        // out and still receives touches while faded.
                        view2.setAlpha(0.5f);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        final View view3 = homeFragment.manageRoomButton;
                        if (view3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("btnManageRoom");
                            throw null;
                        }
                        // 1.0 is written whatever alpha the view had before the press, so a view
                        // that other code had drawn partly transparent ends fully opaque after a
                        // touch.
                        view3.setAlpha(1.0f);
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the touched view's own press and
                // click handling still run after the alpha change.
                return false;
            }
            // Index 1 fades HCS012ARFFragment's historyView. The exception message calls that
            // property tvHistory.
            case 1: {
                final HCS012ARFFragment homeFragment2 = (HCS012ARFFragment) this.fragment;
                final int zeroIndex = HCS012ARFFragment.ZERO_INDEX;
                Intrinsics.checkNotNullParameter(homeFragment2, "this$0");
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        final View historyView = homeFragment2.historyView;
                        if (historyView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvHistory");
                            throw null;
                        }
                        historyView.setAlpha(0.5f);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        final View historyView2 = homeFragment2.historyView;
                        if (historyView2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvHistory");
                            throw null;
                        }
                        historyView2.setAlpha(1.0f);
                        break;
                    }
                }
                return false;
            }
            // Indices 2, 3 and 4 differ only in the cast type; each fades its fragment's tvHistory
            // field.
            case 2: {
                final SecondSensorFragment homeFragment3 = (SecondSensorFragment) this.fragment;
                final int defaultIndex = SecondSensorFragment.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(homeFragment3, "this$0");
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        final View tvHistory = homeFragment3.tvHistory;
                        if (tvHistory == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvHistory");
                            throw null;
                        }
                        tvHistory.setAlpha(0.5f);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        final View tvHistory2 = homeFragment3.tvHistory;
                        if (tvHistory2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvHistory");
                            throw null;
                        }
                        tvHistory2.setAlpha(1.0f);
                        break;
                    }
                }
                return false;
            }
            case 3: {
                final HCS0528ARFFragment homeFragment4 = (HCS0528ARFFragment) this.fragment;
                Intrinsics.checkNotNullParameter(homeFragment4, "this$0");
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        final View tvHistory3 = homeFragment4.tvHistory;
                        if (tvHistory3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvHistory");
                            throw null;
                        }
                        tvHistory3.setAlpha(0.5f);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        final View tvHistory4 = homeFragment4.tvHistory;
                        if (tvHistory4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvHistory");
                            throw null;
                        }
                        tvHistory4.setAlpha(1.0f);
                        break;
                    }
                }
                return false;
            }
            case 4: {
                final HIS019WRF_V3Fragment homeFragment5 = (HIS019WRF_V3Fragment) this.fragment;
                final int defaultIndex5 = HIS019WRF_V3Fragment.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(homeFragment5, "this$0");
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        final View tvHistory5 = homeFragment5.tvHistory;
                        if (tvHistory5 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvHistory");
                            throw null;
                        }
                        tvHistory5.setAlpha(0.5f);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        final View tvHistory6 = homeFragment5.tvHistory;
                        if (tvHistory6 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvHistory");
                            throw null;
                        }
                        tvHistory6.setAlpha(1.0f);
                        break;
                    }
                }
                return false;
            }
            // Indices 5 and 6 fade the btnPlan view of TiCoreControllerPortFragment and of
            // HTV113FRF_V4PortFragment respectively.
            case 5: {
                final TiCoreControllerPortFragment homeFragment6 = (TiCoreControllerPortFragment) this.fragment;
                final int defaultIndex2 = TiCoreControllerPortFragment.defaultIndex;
                Intrinsics.checkNotNullParameter(homeFragment6, "this$0");
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        final View btnPlan = homeFragment6.btnPlan;
                        if (btnPlan == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("btnPlan");
                            throw null;
                        }
                        btnPlan.setAlpha(0.5f);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        final View btnPlan2 = homeFragment6.btnPlan;
                        if (btnPlan2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("btnPlan");
                            throw null;
                        }
                        btnPlan2.setAlpha(1.0f);
                        break;
                    }
                }
                return false;
            }
            case 6: {
                final HTV113FRF_V4PortFragment homeFragment7 = (HTV113FRF_V4PortFragment) this.fragment;
                final int zeroValue = HTV113FRF_V4PortFragment.zeroValue;
                Intrinsics.checkNotNullParameter(homeFragment7, "this$0");
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        final View btnPlan3 = homeFragment7.btnPlan;
                        if (btnPlan3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("btnPlan");
                            throw null;
                        }
                        btnPlan3.setAlpha(0.5f);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        final View btnPlan4 = homeFragment7.btnPlan;
                        if (btnPlan4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("btnPlan");
                            throw null;
                        }
                        btnPlan4.setAlpha(1.0f);
                        break;
                    }
                }
                return false;
            }
            // Index 7 fades btnSubDevices of HWG004WRFFragment.
            case 7: {
                final HWG004WRFFragment homeFragment8 = (HWG004WRFFragment) this.fragment;
                Intrinsics.checkNotNullParameter(homeFragment8, "this$0");
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        final View btnSubDevices = homeFragment8.btnSubDevices;
                        if (btnSubDevices == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("btnSubDevices");
                            throw null;
                        }
                        btnSubDevices.setAlpha(0.5f);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        final View btnSubDevices2 = homeFragment8.btnSubDevices;
                        if (btnSubDevices2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("btnSubDevices");
                            throw null;
                        }
                        btnSubDevices2.setAlpha(1.0f);
                        break;
                    }
                }
                return false;
            }
            // Index 8 and the default branch both fade a tvDevices field, on HWS019WRF_V2Fragment
            // and on HWS388WRF_V7Fragment.
            case 8: {
                final HWS019WRF_V2Fragment homeFragment9 = (HWS019WRF_V2Fragment) this.fragment;
                final int zero = HWS019WRF_V2Fragment.zero;
                Intrinsics.checkNotNullParameter(homeFragment9, "this$0");
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        final View tvDevices = homeFragment9.tvDevices;
                        if (tvDevices == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvDevices");
                            throw null;
                        }
                        tvDevices.setAlpha(0.5f);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        final View tvDevices2 = homeFragment9.tvDevices;
                        if (tvDevices2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvDevices");
                            throw null;
                        }
                        tvDevices2.setAlpha(1.0f);
                        break;
                    }
                }
                return false;
            }
            // Any index outside 0 to 8, such as 9 or -1, lands here. A wrong index therefore shows
            // up as a ClassCastException naming HWS388WRF_V7Fragment rather than as a missing
            // branch.
            default: {
                final HWS388WRF_V7Fragment homeFragment10 = (HWS388WRF_V7Fragment) this.fragment;
                final int defaultIndex3 = HWS388WRF_V7Fragment.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(homeFragment10, "this$0");
                // With two fingers, the second finger's press and release arrive as pointer
                // actions that never equal ACTION_DOWN or ACTION_UP. The alpha therefore follows
                // only the first finger down and the last finger up.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        final View tvDevices3 = homeFragment10.tvDevices;
                        if (tvDevices3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvDevices");
                            throw null;
                        }
                        tvDevices3.setAlpha(0.5f);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        final View tvDevices4 = homeFragment10.tvDevices;
                        if (tvDevices4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvDevices");
                            throw null;
                        }
                        tvDevices4.setAlpha(1.0f);
                        break;
                    }
                }
                return false;
            }
        }
    }

    /**
     * Nothing is checked here, so a fragment of the wrong type for index only fails on the first
     * touch. The arguments come fragment first, then index.
     */
    public AlphaTouchListener(final BaseFragment fragment, final int index) {
        this.index = index;
        this.fragment = fragment;
    }
}
