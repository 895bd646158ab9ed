package app.image;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * A Glide target that hands the loaded resource to one method. The screens override it under
 * several names (onResourceReady(resource), onBitmapReady, onBitmapLoaded, onLoaded,
 * onResourceLoaded); each default passes the resource on to the next, so whichever one a screen
 * overrides is called. Clearing goes to onLoadCleared or, under its other name, onCleared.
 */
public abstract class BitmapTarget<T> extends CustomTarget<T> {

    @Override
    public final void onResourceReady(@NonNull T resource, @Nullable Transition<? super T> transition) {
        onResourceReady(resource);
    }

    public void onResourceReady(@NonNull T resource) {
        onBitmapReady(resource);
    }

    public void onBitmapReady(@NonNull T resource) {
        onBitmapLoaded(resource);
    }

    public void onBitmapLoaded(@NonNull T resource) {
        onLoaded(resource);
    }

    public void onLoaded(@NonNull T resource) {
        onResourceLoaded(resource);
    }

    /** The last of the names; a screen that overrides none of them ignores the resource. */
    public void onResourceLoaded(@NonNull T resource) {
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        onCleared(placeholder);
    }

    /** Called when the target is cleared; the screens drop the bitmap they showed. */
    public void onCleared(@Nullable Drawable placeholder) {
    }
}
