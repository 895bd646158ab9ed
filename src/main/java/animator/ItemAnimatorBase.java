/*
 * Batches RecyclerView add and remove animations. animateAdd and animateRemove queue holders, and
 * runPendingAnimations moves them to running lists and asks the subclass to start each one. The
 * listeners take holders off those lists when their animation ends. A holder in any of the four
 * lists counts as running, and the overall finish is reported once every list is empty.
 * endAnimation and endAnimations cut work short by cancelling the view's animation and reporting
 * pending holders done, back at rest.
 */
package animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;

/**
 * Item animator whose subclass draws the add and remove animations of one holder
 * (animateAddHolder, animateRemoveHolder, ending them through AddAnimatorListener and
 * RemoveAnimatorListener) and puts an added holder in its start state (resetAnimationState).
 * Removals run before additions; moves and changes take place at once.
 */
public abstract class ItemAnimatorBase extends SimpleItemAnimator {
    /** The durations the subclass animates with; the ItemAnimator getters and setters use them. */
    public long addDuration = 120L;
    public long removeDuration = 120L;

    /**
     * Holders wait here from animateAdd or animateRemove until runPendingAnimations. The running
     * lists then hold them until their listener's onAnimationEnd.
     */
    private final ArrayList<RecyclerView.ViewHolder> pendingAdds = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> pendingRemoves = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> runningAdds = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> runningRemoves = new ArrayList<>();

    public abstract void animateAddHolder(RecyclerView.ViewHolder holder);

    public abstract void animateRemoveHolder(RecyclerView.ViewHolder holder);

    public abstract void resetAnimationState(RecyclerView.ViewHolder holder);

    @Override
    public long getAddDuration() {
        return addDuration;
    }

    @Override
    public void setAddDuration(long addDuration) {
        this.addDuration = addDuration;
    }

    @Override
    public long getRemoveDuration() {
        return removeDuration;
    }

    @Override
    public void setRemoveDuration(long removeDuration) {
        this.removeDuration = removeDuration;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        // A holder still queued from an earlier pass is first reported finished, so it is never
        // queued twice.
        endAnimation(holder);
        pendingRemoves.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        // The subclass sets the holder's start state before it waits in the queue, so the view
        // does not show at its final state in between.
        resetAnimationState(holder);
        pendingAdds.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        // Returning false tells RecyclerView that no work was queued for runPendingAnimations. The
        // view sits at its laid-out spot and is reported moved at once.
        holder.itemView.setTranslationX(0f);
        holder.itemView.setTranslationY(0f);
        dispatchMoveFinished(holder);
        return false;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromLeft, int fromTop, int toLeft, int toTop) {
        dispatchChangeFinished(oldHolder, true);
        // When RecyclerView passes the same holder for both sides, it is reported only once.
        if (newHolder != null && newHolder != oldHolder) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        // Each queue is copied and cleared before the subclass runs. A holder ended from inside
        // animateRemoveHolder or animateAddHolder is then no longer pending, and the loop's list
        // cannot change under it.
        ArrayList<RecyclerView.ViewHolder> removes = new ArrayList<>(pendingRemoves);
        pendingRemoves.clear();
        for (RecyclerView.ViewHolder holder : removes) {
            runningRemoves.add(holder);
            animateRemoveHolder(holder);
        }
        ArrayList<RecyclerView.ViewHolder> adds = new ArrayList<>(pendingAdds);
        pendingAdds.clear();
        for (RecyclerView.ViewHolder holder : adds) {
            runningAdds.add(holder);
            animateAddHolder(holder);
        }
    }

    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder holder) {
        // Cancelling stops a running animation, and the holder leaves the running list only
        // through its listener. A pending holder never started, so it is set to alpha 1 and zero
        // translation and reported done here.
        holder.itemView.animate().cancel();
        if (pendingRemoves.remove(holder)) {
            clear(holder.itemView);
            dispatchRemoveFinished(holder);
        }
        if (pendingAdds.remove(holder)) {
            clear(holder.itemView);
            dispatchAddFinished(holder);
        }
        dispatchFinishedWhenDone();
    }

    @Override
    public void endAnimations() {
        // The running lists are copied because cancelling can run listener callbacks that remove
        // holders from them.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(runningRemoves)) {
            holder.itemView.animate().cancel();
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(runningAdds)) {
            holder.itemView.animate().cancel();
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingRemoves)) {
            endAnimation(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(pendingAdds)) {
            endAnimation(holder);
        }
        dispatchAnimationsFinished();
    }

    @Override
    public boolean isRunning() {
        return !pendingAdds.isEmpty() || !pendingRemoves.isEmpty() || !runningAdds.isEmpty() || !runningRemoves.isEmpty();
    }

    private static void clear(View view) {
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    /**
     * The overall finish goes out only once no holder is pending or running.
     */
    private void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    /** Ends the add animation of holder: the holder is reported done, in its end state. */
    public class AddAnimatorListener extends AnimatorListenerAdapter {
        private final RecyclerView.ViewHolder holder;

        public AddAnimatorListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            dispatchAddStarting(holder);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled add shows the view at rest rather than stuck mid-animation.
            clear(holder.itemView);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The view's animator outlives this animation, so the listener is detached before it
            // can see the next animation on the same view.
            holder.itemView.animate().setListener(null);
            runningAdds.remove(holder);
            dispatchAddFinished(holder);
            dispatchFinishedWhenDone();
        }
    }

    /** Ends the remove animation of holder; the view is put back for reuse. */
    public class RemoveAnimatorListener extends AnimatorListenerAdapter {
        private final RecyclerView.ViewHolder holder;

        public RemoveAnimatorListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            dispatchRemoveStarting(holder);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            clear(holder.itemView);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            holder.itemView.animate().setListener(null);
            // The removed view goes back to full alpha and zero translation, so it shows normally
            // when it is reused.
            clear(holder.itemView);
            runningRemoves.remove(holder);
            dispatchRemoveFinished(holder);
            dispatchFinishedWhenDone();
        }
    }
}
