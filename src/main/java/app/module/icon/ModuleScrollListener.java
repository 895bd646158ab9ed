/*
 * Keeps the module icon strip in step with scrolling. It toggles the left and right arrows, moves
 * the adapter's selected position so the highlight stays in the same slot of the visible window,
 * and flips ModuleView.showValues so that taps are ignored during a drag. onScrolled runs for each
 * scroll delta and stores the horizontal delta in lastDx; onScrollStateChanged reads that stored
 * delta when the list stops. Both methods read previousPosition, the offset within the window that
 * AdapterPositionListener records on a tap. Arrows are updated only while hasPendingUpdate is
 * true, which ModuleLayoutListener sets on layout.
 */
package app.module.icon;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrotor.homgar.ui.widget.ModuleView.ModuleView;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

public final class ModuleScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Holds the horizontal delta from the most recent onScrolled call; a positive value means the
     * list scrolled toward later items. It starts at 0, which the idle handler treats the same as
     * a scroll toward earlier items.
     */
    public int lastDx;
    public final ModuleView moduleView;

    public ModuleScrollListener(ModuleView moduleView2) {
        this.moduleView = moduleView2;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int i) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        synchronized (Boolean.valueOf(this.moduleView.hasPendingUpdate)) {
            // State 0 is RecyclerView.SCROLL_STATE_IDLE. Arrows are re-evaluated here only when
            // scrolling has stopped and hasPendingUpdate is set.
            if (this.moduleView.hasPendingUpdate && i == 0) {
                LinearLayoutManager firstManager = this.moduleView.layoutManager;
                if (firstManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                    throw null;
                }
                int firstPosition = firstManager.findFirstVisibleItemPosition();
                LinearLayoutManager linearLayoutManager = this.moduleView.layoutManager;
                if (linearLayoutManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                    throw null;
                }
                // This is the position of the last completely visible item, or -1 when no view is
                // found for it. The right arrow hides only when that item is the final module, so
                // a last icon that is only partly visible still leaves the arrow shown.
                View lastView = linearLayoutManager.findViewByPosition(linearLayoutManager.findLastCompletelyVisibleItemPosition());
                if ((lastView == null ? -1 : linearLayoutManager.getPosition(lastView)) == this.moduleView.modules.size() - 1) {
                    ImageView imageView = this.moduleView.rightArrow;
                    if (imageView != null) {
                        imageView.setVisibility(8);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivRight");
                        throw null;
                    }
                } else {
                    ImageView imageView2 = this.moduleView.rightArrow;
                    if (imageView2 != null) {
                        imageView2.setVisibility(0);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivRight");
                        throw null;
                    }
                }
                // A first visible position of -1 means no items are laid out. Both -1 and 0 hide
                // the left arrow. Unlike onScrolled, this branch does not apply the five-module
                // minimum.
                if (firstPosition == -1 || firstPosition == 0) {
                    ImageView imageView3 = this.moduleView.leftArrow;
                    if (imageView3 != null) {
                        imageView3.setVisibility(8);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivLeft");
                        throw null;
                    }
                } else {
                    ImageView imageView4 = this.moduleView.leftArrow;
                    if (imageView4 != null) {
                        imageView4.setVisibility(0);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivLeft");
                        throw null;
                    }
                }
            }
            Unit unit = Unit.INSTANCE;
        }
        // At rest the strip accepts taps again, and the selection is recomputed from the direction
        // of the last scroll delta.
        if (i == 0) {
            this.moduleView.showValues = true;
            int targetPos;
            // Choosing the anchor: after a scroll toward later items, use the first visible item
            // when the stored offset is above 2, otherwise the last visible item. After a scroll
            // the other way, or when lastDx is 0, use the last visible item when the offset is
            // below 2, otherwise the first visible item. For example, offset 3, lastDx 15 and
            // first visible item 4 give a selection of 7.
            if (this.lastDx > 0) {
                ModuleIconAdapter moduleIconAdapter = this.moduleView.adapter;
                if (moduleIconAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("adapter");
                    throw null;
                } else if (moduleIconAdapter.getPreviousPosition() > 2) {
                    LinearLayoutManager linearLayoutManager = this.moduleView.layoutManager;
                    if (linearLayoutManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                        throw null;
                    }
                    targetPos = linearLayoutManager.findFirstVisibleItemPosition();
                } else {
                    LinearLayoutManager linearLayoutManager = this.moduleView.layoutManager;
                    if (linearLayoutManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                        throw null;
                    }
                    targetPos = linearLayoutManager.findLastVisibleItemPosition();
                }
            } else {
                ModuleIconAdapter moduleIconAdapter2 = this.moduleView.adapter;
                if (moduleIconAdapter2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("adapter");
                    throw null;
                } else if (moduleIconAdapter2.getPreviousPosition() < 2) {
                    LinearLayoutManager linearLayoutManager = this.moduleView.layoutManager;
                    if (linearLayoutManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                        throw null;
                    }
                    targetPos = linearLayoutManager.findLastVisibleItemPosition();
                } else {
                    LinearLayoutManager linearLayoutManager = this.moduleView.layoutManager;
                    if (linearLayoutManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                        throw null;
                    }
                    targetPos = linearLayoutManager.findFirstVisibleItemPosition();
                }
            }
            ModuleIconAdapter moduleIconAdapter3 = this.moduleView.adapter;
            if (moduleIconAdapter3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("adapter");
                throw null;
            } else {
                // The selection is the anchor plus previousPosition. previousPosition itself is
                // left unchanged, so the tapped offset carries over across scrolls.
                moduleIconAdapter3.setSelectedPosition(targetPos + moduleIconAdapter3.getPreviousPosition());
            }
        } else if (i == 1) {
            this.moduleView.showValues = false;
        }
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int i, int i2) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        synchronized (Boolean.valueOf(this.moduleView.hasPendingUpdate)) {
            // Uses the same arrow rule as ModuleLayoutListener: an arrow is shown only when
            // content remains in its direction and there are at least five modules.
            if (this.moduleView.hasPendingUpdate) {
                if (recyclerView.canScrollHorizontally(1) && this.moduleView.modules.size() >= 5) {
                    ImageView imageView = this.moduleView.rightArrow;
                    if (imageView != null) {
                        imageView.setVisibility(0);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivRight");
                        throw null;
                    }
                } else {
                    ImageView imageView2 = this.moduleView.rightArrow;
                    if (imageView2 != null) {
                        imageView2.setVisibility(8);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivRight");
                        throw null;
                    }
                }
                if (recyclerView.canScrollHorizontally(-1) && this.moduleView.modules.size() >= 5) {
                    ImageView imageView3 = this.moduleView.leftArrow;
                    if (imageView3 != null) {
                        imageView3.setVisibility(0);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivLeft");
                        throw null;
                    }
                } else {
                    ImageView imageView4 = this.moduleView.leftArrow;
                    if (imageView4 != null) {
                        imageView4.setVisibility(8);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivLeft");
                        throw null;
                    }
                }
            }
            Unit unit = Unit.INSTANCE;
        }
        int targetPos;
        // The anchor choice matches the idle handler, but it is driven by this call's dx rather
        // than the stored delta. A dx of 0 takes the second branch, the same as a scroll toward
        // earlier items.
        if (i > 0) {
            ModuleIconAdapter moduleIconAdapter = this.moduleView.adapter;
            if (moduleIconAdapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("adapter");
                throw null;
            } else if (moduleIconAdapter.getPreviousPosition() > 2) {
                LinearLayoutManager linearLayoutManager = this.moduleView.layoutManager;
                if (linearLayoutManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                    throw null;
                }
                targetPos = linearLayoutManager.findFirstVisibleItemPosition();
            } else {
                LinearLayoutManager linearLayoutManager = this.moduleView.layoutManager;
                if (linearLayoutManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                    throw null;
                }
                targetPos = linearLayoutManager.findLastVisibleItemPosition();
            }
        } else {
            ModuleIconAdapter moduleIconAdapter2 = this.moduleView.adapter;
            if (moduleIconAdapter2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("adapter");
                throw null;
            } else if (moduleIconAdapter2.getPreviousPosition() < 2) {
                LinearLayoutManager linearLayoutManager = this.moduleView.layoutManager;
                if (linearLayoutManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                    throw null;
                }
                targetPos = linearLayoutManager.findLastVisibleItemPosition();
            } else {
                LinearLayoutManager linearLayoutManager = this.moduleView.layoutManager;
                if (linearLayoutManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                    throw null;
                }
                targetPos = linearLayoutManager.findFirstVisibleItemPosition();
            }
        }
        ModuleIconAdapter moduleIconAdapter3 = this.moduleView.adapter;
        if (moduleIconAdapter3 != null) {
            int index = targetPos + moduleIconAdapter3.getPreviousPosition();
            // The adapter is refreshed only when the computed index changes, so scrolling that
            // stays within the same slot does not rebind every item on each callback.
            if (index != moduleIconAdapter3.getSelectedPosition()) {
                moduleIconAdapter3.setSelectedPosition(index);
                moduleIconAdapter3.notifyDataSetChanged();
            }
            // Saved for onScrollStateChanged, which uses the direction of the final delta once
            // scrolling stops.
            this.lastDx = i;
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("adapter");
        throw null;
    }
}
