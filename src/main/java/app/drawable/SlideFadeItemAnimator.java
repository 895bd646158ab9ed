/*
 * Item animator in which added rows rise back to their resting place and fade in, and removed rows
 * slide down by their own height and fade out. Each animation gets a start delay that grows with
 * the row position, which staggers the list. resetAnimationState sets the hidden pose, one height
 * down and transparent, that animateAddHolder animates away from.
 */
package app.drawable;

import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView;

import animator.ItemAnimatorBase;

public final class SlideFadeItemAnimator extends ItemAnimatorBase {
    @Override
    public final void animateAddHolder(RecyclerView.ViewHolder holder) {
        ViewPropertyAnimator animate = holder.itemView.animate();
        animate.translationY(0.0f);
        animate.alpha(1.0f);
        animate.setDuration(this.addDuration);
        animate.setInterpolator(animate.getInterpolator());
        animate.setListener(new ItemAnimatorBase.AddAnimatorListener(holder));
        // Delay grows by a quarter of addDuration per unit of holder.getAdapterPosition(): 300 ms and a position of 2 give
        // 150 ms. Math.abs keeps it non-negative.
        animate.setStartDelay(Math.abs(holder.getAdapterPosition() * this.addDuration / 4));
        animate.start();
    }

    @Override
    public final void animateRemoveHolder(RecyclerView.ViewHolder holder) {
        ViewPropertyAnimator animate = holder.itemView.animate();
        // The slide distance is the row's current height, so the row ends one full height below
        // its resting place.
        animate.translationY((float) holder.itemView.getHeight());
        animate.alpha(0.0f);
        animate.setDuration(this.removeDuration);
        animate.setInterpolator(animate.getInterpolator());
        animate.setListener(new ItemAnimatorBase.RemoveAnimatorListener(holder));
        // Uses the position before removal: a removeDuration of 200 and an old position of 3 give
        // 150 ms. Math.abs turns RecyclerView.NO_POSITION (-1) into a delay of one quarter of the
        // duration.
        animate.setStartDelay(Math.abs(holder.getOldPosition() * this.removeDuration / 4));
        animate.start();
    }

    @Override
    public final void resetAnimationState(RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        // Same pose animateRemoveHolder ends in, and the starting point that animateAddHolder
        // animates back to zero.
        view.setTranslationY((float) view.getHeight());
        holder.itemView.setAlpha(0.0f);
    }
}
