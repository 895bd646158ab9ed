/*
 * A Glide CustomTarget holding one HCS008FRFFragment: onResourceReady builds the background from
 * the loaded bitmap in three steps, and onLoadCleared does nothing, so a cleared load leaves the
 * current background in place.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.ui.fragment.device.HCS008FRF.HCS008FRFFragment;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.text.BitmapUtils;

import kotlin.jvm.internal.Intrinsics;

// Sets the loaded image, faded and masked, as the content background.
public final class MaskedBackgroundCallback extends CustomTarget<Bitmap> {

    public final HCS008FRFFragment fragment;

    public MaskedBackgroundCallback(HCS008FRFFragment $receiver) {
        this.fragment = $receiver;
    }

    @Override
    public final void onLoadCleared(Drawable placeHolderDrawable) {
    }

    @Override
    public final void onResourceReady(Bitmap originBitmap, Transition<? super Bitmap> transition) {
        // opacity is read when the image arrives, so a change made before then is applied.
        Bitmap alphaBitmap = BitmapUtils.setBitmapAlpha(originBitmap, this.fragment.opacity);
        // The mask is decoded anew on every load, which is why it can be recycled each time.
        Bitmap maskBitmap = BitmapFactory.decodeResource(this.fragment.getResources(), R.mipmap.img_bg_mask);
        Intrinsics.checkNotNullExpressionValue(maskBitmap, "maskBitmap");
        Bitmap maskedBitmap = BitmapUtils.overlayBitmap(alphaBitmap, maskBitmap);
        View view = this.fragment.contentLayout;
        if (view != null) {
            view.setBackground(new BitmapDrawable(this.fragment.getResources(), maskedBitmap));
            // The mask and faded intermediates are recycled after the drawable is set;
            // maskedBitmap is kept because the drawable draws it.
            maskBitmap.recycle();
            alphaBitmap.recycle();
            return;
        }
        // If contentLayout is null, nothing is recycled before the exception.
        Intrinsics.throwUninitializedPropertyAccessException("contentLayout");
        throw null;
    }
}
