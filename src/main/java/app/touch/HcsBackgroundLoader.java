/*
 * Receives a loaded bitmap for an HCS003FRFFragment and turns it into that fragment's content
 * background. The image is given the fragment's alpha and combined with a mask decoded from
 * resources. The result is wrapped in a BitmapDrawable and passed, along with the mask and the
 * alpha-adjusted bitmap, to TransformUtils for the llContent layout.
 */
package app.touch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import app.helpers.TransformUtils;
import app.image.BitmapTarget;
import app.text.BitmapUtils;
import com.lorrotor.homgar.R;
import com.lorrotor.homgar.ui.fragment.device.HCS003FRF.HCS003FRFFragment;
import kotlin.jvm.internal.Intrinsics;

public final class HcsBackgroundLoader extends BitmapTarget<Bitmap> {
    public final HCS003FRFFragment fragment;

    public HcsBackgroundLoader(HCS003FRFFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onResourceReady(Bitmap bitmap) {
        int i = BitmapUtils.defaultValue;
        Bitmap tintedBitmap = BitmapUtils.setBitmapAlpha(bitmap, this.fragment.alpha);
        // The mask is decoded anew on each call. checkNotNullExpressionValue throws if decoding
        // returns null, before anything is combined.
        Bitmap maskBitmap = BitmapFactory.decodeResource(this.fragment.getResources(), R.mipmap.img_bg_mask);
        Intrinsics.checkNotNullExpressionValue(maskBitmap, "maskBitmap");
        // Combine the loaded image with the background mask
        Bitmap combinedBitmap = BitmapUtils.overlayBitmap(tintedBitmap, maskBitmap);
        LinearLayout linearLayout = this.fragment.llContent;
        // If llContent is still null, the Kotlin helper throws
        // UninitializedPropertyAccessException, so the throw null after it is never reached.
        if (linearLayout != null) {
            TransformUtils.setBackgroundAndRecycle(linearLayout, new BitmapDrawable(this.fragment.getResources(), combinedBitmap), maskBitmap, tintedBitmap);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("llContent");
            throw null;
        }
    }

    /**
     * A failed load does nothing, leaving the current background untouched.
     */
    @Override
    public final void onLoadFailed(Drawable drawable) {
    }
}
