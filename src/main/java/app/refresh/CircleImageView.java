/*
 * An ImageView drawn on a filled oval background whose colour comes from the theme, raised by an
 * elevation. It forwards its own animation start and end callbacks to an optional listener.
 */
package app.refresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.animation.Animation;
import android.widget.ImageView;

import app.compat.ViewCompat;
import app.util.ColorUtils;

public final class CircleImageView extends ImageView {
    public Animation.AnimationListener listener;
    public int backgroundColor;

    public CircleImageView(Context context) {
        super(context);
        float density = getContext().getResources().getDisplayMetrics().density;
        // Reads the colour at index 0 of ColorUtils.SPINNER_BACKGROUND_ATTRS, falling back to
        // -328966 when the theme does not set it; the TypedArray must be recycled after use.
        TypedArray array = getContext().obtainStyledAttributes(ColorUtils.SPINNER_BACKGROUND_ATTRS);
        backgroundColor = array.getColor(0, -328966);
        array.recycle();
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        // The elevation is 4 dp, converted to pixels by the screen density.
        ViewCompat.Api21Impl.setElevation(this, density * 4.0f);
        circle.getPaint().setColor(backgroundColor);
        ViewCompat.Api16Impl.setBackground(this, circle);
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        // Callers assign listener; while it is null these callbacks only run the superclass
        // behaviour.
        if (listener != null) {
            listener.onAnimationEnd(getAnimation());
        }
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (listener != null) {
            listener.onAnimationStart(getAnimation());
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Recolours the oval's paint instead of replacing the background. If the background is no
        // longer a ShapeDrawable, nothing changes, not even backgroundColor.
        if (this.getBackground() instanceof ShapeDrawable) {
            ((ShapeDrawable) this.getBackground()).getPaint().setColor(color);
            backgroundColor = color;
        }
    }
}
